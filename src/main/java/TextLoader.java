/*
 * Reads one entry of a text resource: an int count, then that many strings written with
 * writeUTF.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextLoader {

    public static String loadString(String path, int index) throws IOException {
        InputStream in = TextLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path + " not found");
        }
        DataInputStream data = new DataInputStream(in);
        try {
            int count = data.readInt();
            if (index < 0 || index >= count) {
                throw new IOException(path + " has no entry " + index);
            }
            for (int i = 0; i < index; i++) {
                data.readUTF();
            }
            return data.readUTF();
        } finally {
            data.close();
        }
    }
}
