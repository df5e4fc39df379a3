/*
 * Holds one eagerly built instance that maps fixed names to the standard PDFBox Type 1 fonts, for
 * the font names used in layout definition files. The one-argument getFont is a plain map lookup.
 * The two-argument getFont tries that map first, then loads a TrueType file into the given
 * document. The instance registers itself for shutdown, where release empties the map.
 */
package com.quatator.pdf.core;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * 
 * This class knows of all the fonts under its control.  Add a font here if it
 * should be available to set in the definition files.
 *  
 */
public final class Fonts implements IResourceDestroyer {

	public final static String COURIER = "COURIER";
	
	public final static String COURIER_BOLD = "COURIER_BOLD";
		
	public final static String COURIER_BOLD_OBLIQUE = "COURIER_BOLD_OBLIQUE";
	
	public final static String COURIER_OBLIQUE = "COURIER_OBLIQUE";
	
	public final static String HELVETICA = "HELVETICA";
	
	public final static String HELVETICA_BOLD = "HELVETICA_BOLD";
	
	public final static String HELVETICA_BOLD_OBLIQUE = "HELVETICA_BOLD_OBLIQUE";

	public final static String HELVETICA_OBLIQUE = "HELVETICA_OBLIQUE";

	public final static String SYMBOL = "SYMBOL";

	public final static String TIMES = "TIMES";
	
	public final static String TIMES_BOLD = "TIMES_BOLD";

	public final static String TIMES_BOLD_ITALIC = "TIMES_BOLD_ITALIC";

	public final static String TIMES_ITALIC = "TIMES_ITALIC";

	public final static String ZAPFDINGBATS = "ZAPFDINGBATS";
	
	/**
	 * Keys are the name constants above; values are the built-in standard fonts, so none of them
	 * needs a font file.
	 */
	private final Map<String, PDType1Font> fonts = new HashMap<String, PDType1Font>(50);
	
	/**
	 * Built when the class loads, so the constructor, and with it the shutdown registration, runs
	 * once.
	 */
	private final static Fonts SINGLETON = new Fonts();
	
	private Fonts() {
		// Registration lets release() run at application shutdown.
		ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
		shutdownOfficer.register(this);
		
		fonts.put(COURIER, PDType1Font.COURIER);
		
		fonts.put(COURIER_BOLD, PDType1Font.COURIER_BOLD);
		
		fonts.put(COURIER_BOLD_OBLIQUE, PDType1Font.COURIER_BOLD_OBLIQUE);
		
		fonts.put(COURIER_OBLIQUE, PDType1Font.COURIER_OBLIQUE);
		
		fonts.put(HELVETICA, PDType1Font.HELVETICA);
		
		fonts.put(HELVETICA_BOLD, PDType1Font.HELVETICA_BOLD);
		
		fonts.put(HELVETICA_BOLD_OBLIQUE, PDType1Font.HELVETICA_BOLD_OBLIQUE);
		
		fonts.put(HELVETICA_OBLIQUE, PDType1Font.HELVETICA_OBLIQUE);
		
		fonts.put(SYMBOL, PDType1Font.SYMBOL);
		
		// The key is TIMES, not TIMES_ROMAN, so definition files must use the constant's text.
		fonts.put(TIMES, PDType1Font.TIMES_ROMAN);
		
		fonts.put(TIMES_BOLD, PDType1Font.TIMES_BOLD);
		
		fonts.put(TIMES_BOLD_ITALIC, PDType1Font.TIMES_BOLD_ITALIC);
		
		fonts.put(TIMES_ITALIC, PDType1Font.TIMES_ITALIC);
		
		fonts.put(ZAPFDINGBATS, PDType1Font.ZAPF_DINGBATS);
		
	}
	
	/**
	 * The lookup is an exact, case-sensitive key match; for example, "courier" finds nothing and
	 * returns null.
	 */
	protected static PDFont getFont( String fontName ) {
		//this can return null if not found
		return SINGLETON.fonts.get(fontName);
	}
	
	protected static PDFont getFont(PDDocument doc, String fontName) throws IOException  {

        // Built-in names always win, so a property with the same name as a standard font is never
        // read.
        PDFont font = getFont(fontName);
        if (null != font) {
            return font;
        }
        
        AppProperties appProperties = AppProperties.getAppProperties();

        // The font name also serves as the property key; its value is used as the path of a
        // TrueType file.
        String fontFileName = appProperties.getStringProperty(fontName);

        if( BaseValidator.checkIsEmpty(fontFileName) ) {
            throw new IllegalArgumentException("No such name in properties file: " + fontName);
        }

        // Nothing here caches the result, so each call reads and loads the file into doc again.
        return PDTrueTypeFont.loadTTF(doc, new File(fontFileName));        
    }
	
	@Override
	public void release() throws APException {
		// After this, the one-argument lookup returns null for every name.
		fonts.clear();
	}
}
