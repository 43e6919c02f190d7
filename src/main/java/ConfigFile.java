import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A text resource of "key=value" lines; a key may stand on several lines, and getValues gives
 * its values in file order. Lines starting with '#' and lines without '=' are skipped.
 */
public class ConfigFile {
	public Hashtable entries = new Hashtable();

	public void load(String name) throws Exception {
		InputStream in = getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		StringBuffer text = new StringBuffer();
		// Each byte becomes one char, so the text is read as single-byte characters.
		for (int c; (c = in.read()) != -1; ) {
			text.append((char) c);
		}
		in.close();
		String all = text.toString();
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			// trim also drops the '\r' of lines that end in "\r\n".
			String line = all.substring(start, end).trim();
			int eq = line.indexOf('=');
			// eq > 0 also skips lines with an empty key, such as "=x".
			if (eq > 0 && !line.startsWith("#")) {
				String key = line.substring(0, eq).trim();
				Vector values = (Vector) entries.get(key);
				if (values == null) {
					values = new Vector();
					entries.put(key, values);
				}
				values.addElement(line.substring(eq + 1).trim());
			}
			start = end + 1;
		}
	}

	public String[] getValues(String key) {
		Vector values = (Vector) entries.get(key);
		// An unknown key gives an empty array, never null.
		String[] result = new String[values == null ? 0 : values.size()];
		if (values != null) {
			values.copyInto(result);
		}
		return result;
	}
}
