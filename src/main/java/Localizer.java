import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Loads UI text and warp names from bundled .lng resource files.
 * languageList.lng lists the available languages and is read first.
 * The current language code is read from the langCode RMS record; if absent,
 * the device locale is used.
 */
public final class Localizer {
	/** UI strings, indexed by resource ID. */
	public Vector textLines;

	/** Warp names, indexed by warp index. */
	public Vector warpLines;

	/** Flat list of entry pairs from languageList.lng; the second entry of each pair is the language code. */
	public Vector languages;

	/** Currently active language code, or null if not yet determined. */
	public String languageCode;

	public Localizer() {
		languageCode = null;
		textLines = null;
		warpLines = null;
		try {
			languages = readLines("languageList.lng");
			if (languages.size() > 1) {
				if (languages.size() < 4) {
					languageCode = (String) languages.elementAt(1);
				} else {
					String saved = null;
					RecordStore rs = null;
					try {
						rs = RecordStore.openRecordStore("langCode", false);
					} catch (Throwable e) {}
					if (rs == null) {
						saved = System.getProperty("microedition.locale");
					} else {
						try {
							RecordEnumeration re = rs.enumerateRecords(null, null, false);
							final byte[] rec = rs.getRecord(re.nextRecordId());
							try {
								saved = new String(rec, "UTF-8");
							} catch (Throwable e) {}
							re.destroy();
							rs.closeRecordStore();
						} catch (Throwable e) {}
					}
					if (saved != null) {
						saved = saved.substring(0, 2).toLowerCase();
						for (Enumeration e = languages.elements(); e.hasMoreElements();) {
							e.nextElement();
							if (e.hasMoreElements()) {
								if (saved.equals(((String) e.nextElement()).toLowerCase())) {
									languageCode = saved;
									break;
								}
							}
						}
					}
				}
			}
			if (languageCode != null) {
				textLines = readLines("text-" + languageCode + ".lng");
				warpLines = readLines("warp-" + languageCode + ".lng");
			}
		} catch (Throwable e) {}
	}

	/**
	 * Switches to the language at the given index in languageList.
	 * Loads the corresponding text and warp resource files.
	 *
	 * @param index zero-based index of the language pair in languageList
	 */
	public void selectLanguage(final int index) {
		try {
			languageCode = (String) languages.elementAt(index * 2 + 1);
			textLines = readLines("text-" + languageCode + ".lng");
			warpLines = readLines("warp-" + languageCode + ".lng");
		} catch (Throwable e) {}
	}

	/**
	 * Returns the UI string for the given resource index.
	 *
	 * @param index resource ID
	 * @return the string, or a placeholder if not defined
	 */
	public String getText(final int index) {
		return lookup(index, textLines);
	}

	/**
	 * Returns the warp name for the given warp index.
	 *
	 * @param index warp index
	 * @return the name, or a placeholder if not defined
	 */
	public String getWarpText(final int index) {
		return lookup(index, warpLines);
	}

	private String lookup(final int index, final Vector lines) {
		try {
			return (String) lines.elementAt(index);
		} catch (Exception e) {
			StringBuffer buf = new StringBuffer(Integer.toString(index) + "txt");
			while (buf.length() < 6) {
				buf.insert(0, '0');
			}
			return buf.toString();
		}
	}

	/**
	 * Reads a lang resource file and returns its non-empty lines as a Vector.
	 * Tries the UTF-8 encoding name first, then falls back to UTF8.
	 *
	 * @param name resource filename (e.g. "text-en.lng")
	 * @return one element per non-empty line, empty vector if the file is absent
	 */
	private Vector readLines(final String name) {
		Vector lines = new Vector();
		try {
			InputStream stream = null;
			InputStreamReader ir = null;
			stream = getClass().getResourceAsStream("/" + name);
			try {
				ir = new InputStreamReader(stream, "UTF-8");
			} catch (Exception e) {
				ir = new InputStreamReader(stream, "UTF8");
			}
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = ir.read()) > -1) {
				if (c == 13 || c == 10) {
					if (sb.length() > 0) {
						lines.addElement(sb.toString());
						sb.setLength(0);
					}
				} else {
					sb.append((char) c);
				}
			}
			if (sb.length() > 0) {
				lines.addElement(sb.toString());
			}
			ir.close();
		} catch (Throwable e) {}
		return lines;
	}
}
