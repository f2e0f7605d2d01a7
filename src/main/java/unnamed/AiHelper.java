/*
 * Chooses a monster's battle skill from its health and a state byte. The constructor sets the
 * state from the HP percentage; chooseSkill may switch it to defend, then returns a usable skill
 * or null.
 */
package unnamed;

import java.util.Random;

/**
 * Monster battle AI. state 0 = attack, 1 = defend (heal/support when hurt), 2 = berserk (strongest
 * skill). chooseSkill returns null to let the unit fall back to Actor.pickSkill.
 */
public class AiHelper {
    public int state;

    public AiHelper(Actor self) {
        this.state = initialState(self);
    }

    public static int initialState(Actor self) {
        // A zero or negative maxHp would divide by zero below, so such a unit starts in attack.
        if (self == null || self.maxHp <= 0) {
            return 0;
        }
        int pct = self.hp * 100 / self.maxHp;
        // E.g. 50 of 200 HP gives 25, so defend; 45 of 100 gives attack; 60 percent or more gives
        // berserk.
        return pct < 30 ? 1 : (pct < 60 ? 0 : 2);
    }

    public Channel chooseSkill(Actor self, Random r) {
        if (self.knownSkills == null || self.knownSkills.size() == 0) {
            return null;
        }
        if (self.hpPercent() < 30) {
            // Nothing here raises the state again, so defend stays set once HP has dropped.
            this.state = 1;
        }
        Channel best = null;
        for (int i = 0; i < self.knownSkills.size(); ++i) {
            Channel c = (Channel) self.knownSkills.elementAt(i);
            if (!self.canUse(c)) {
                continue;
            }
            if (this.state == 1 && c.isSupport()) {
                return c;
            }
            // In attack state no skill is kept, so the method returns null.
            if (this.state == 2 && !c.isSupport() && (best == null || c.power > best.power)) {
                best = c;
            }
        }
        // nextInt(100) below 70 picks the strongest skill 70 times in 100.
        if (best != null && r.nextInt(100) < 70) {
            return best;
        }
        return null;
    }
}
