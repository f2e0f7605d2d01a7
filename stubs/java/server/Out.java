package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the game-server stand-in: a big-endian writer (DataOutputStream, UTF = writeUTF) for reply
 * payloads, and {@link Reply}, the actions of one HTTP reply (framed as game.main.Action.write does).
 */
final class Out {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    Out b(int v) { try { out.writeByte(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
    Out z(boolean v) { return b(v ? 1 : 0); }
    Out s(int v) { try { out.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
    Out i(int v) { try { out.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
    Out l(long v) { try { out.writeLong(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
    Out u(String v) { try { out.writeUTF(v == null ? "" : v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
    Out raw(byte[] v) { try { out.write(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
    byte[] done() { return bytes.toByteArray(); }

    /** The actions of one reply: body = int version; int 0; short count; count x (short type; int length; data). */
    static final class Reply {
        final List<int[]> types = new ArrayList<>();
        final List<byte[]> datas = new ArrayList<>();

        Reply add(int type, byte[] data) {
            types.add(new int[] {type});
            datas.add(data == null ? new byte[0] : data);
            return this;
        }

        Reply add(int type, Out o) { return add(type, o.done()); }

        int size() { return types.size(); }

        byte[] body(int version) {
            Out o = new Out().i(version).i(0).s(types.size());
            for (int k = 0; k < types.size(); k++) {
                o.s(types.get(k)[0]).i(datas.get(k).length).raw(datas.get(k));
            }
            return o.done();
        }
    }
}
