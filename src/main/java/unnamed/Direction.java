package unnamed;

/**
 * Facings and key directions as steps. Facing: 0 right, 1 left, 2 down, 3 up. Held keys: 1000 left,
 * 1001 right, 1002 up, 1003 down, or the digits 2/4/6/8 (and 1/3/7/9 diagonally).
 */
public final class Direction {
    private Direction() {
    }

    /** {dx, dy}: one step of {@code step} pixels in the facing direction. */
    public static int[] fromFacing(int facing, int step) {
        switch (facing) {
            case 0: return new int[] {step, 0};
            case 1: return new int[] {-step, 0};
            case 2: return new int[] {0, step};
            case 3: return new int[] {0, -step};
            default: return new int[] {0, 0};
        }
    }

    /** {dx, dy} for the held key; {0, 0} for any other key. */
    public static int[] fromKeys(int key, int step) {
        switch (key) {
            case 1000: case 52: return new int[] {-step, 0};
            case 1001: case 54: return new int[] {step, 0};
            case 1002: case 50: return new int[] {0, -step};
            case 1003: case 56: return new int[] {0, step};
            case 49: return new int[] {-step, -step};
            case 51: return new int[] {step, -step};
            case 55: return new int[] {-step, step};
            case 57: return new int[] {step, step};
            default: return new int[] {0, 0};
        }
    }
}
