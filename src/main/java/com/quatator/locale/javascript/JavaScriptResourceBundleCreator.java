/*
 * Turns a resource bundle into a JavaScript snippet: the bundle's entries are serialized as a JSON
 * object literal and assigned to a var named after the bundle, and that var is then also set as a
 * property of ap. The second method applies this to the core prompts bundle from the resource
 * bundle manager.
 */
package com.quatator.locale.javascript;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.webshared.IWebsharedConstants;

import org.json.JSONObject;

public class JavaScriptResourceBundleCreator {

  public static String convertBundleToJavaScript( final IResourceBundle resourceBundle ) {
    final String bundleName = resourceBundle.getName().getName();
    final JSONObject jsBundle = new JSONObject( resourceBundle.getEntries() );
    final StringBuilder jsClass = new StringBuilder();
    jsClass.append( "var " );
    jsClass.append( bundleName );
    final String jsContent = jsBundle.toString();
    jsClass.append( "=" );
    jsClass.append( jsContent );
    jsClass.append( IWebsharedConstants.LINE_BREAK );
    // For a bundle named Prompts the result is var Prompts={...}, a line break, then
    // ap.Prompts=Prompts;
    jsClass.append( "ap." );
    jsClass.append( bundleName );
    jsClass.append( "=" );
    jsClass.append( bundleName );
    jsClass.append( ";" );
    return jsClass.toString();
  }

  public static String convertStandardPromptBundleToJavaScript() {
    return convertBundleToJavaScript( ResourceBundleManager.get().getBundle( ILocaleConstants.CORE_PROMPTS_BUNDLE ) );
  }

}
