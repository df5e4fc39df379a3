/*
 * Page element made of a button set only: the constructors store the button-set template name, set
 * the template from the BUTTONS key and mark the type as button, and interpretMetaData turns that
 * name into one ButtonSetElement added as content. It is not rendered on roster edit and
 * contributes no resource bundle entries.
 */
package com.quatator.pagebuilder;

import com.quatator.html.elements.ButtonSetElement;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.ResourceBundleEntry;

import java.util.List;

/**
 * Represents a page element composed of buttons only.
 */
public class ButtonPageElement extends BasePageElement {

  private String buttonSetElementTemplateName;

  public ButtonPageElement( final String buttonSetElementTemplateName ) {
    // The single-argument form leaves the owning page null.
    this( buttonSetElementTemplateName, null );
  }

  public ButtonPageElement( final String buttonSetElementTemplateName, Page owningPage ) {
    super( owningPage );
    templateName = getTemplateName( "BUTTONS" );
    this.buttonSetElementTemplateName = buttonSetElementTemplateName;
    type = "button";
  }

  @Override
  public void interpretMetaData() {
    ButtonSetElement buttenSetElement = new ButtonSetElement( buttonSetElementTemplateName );
    addContent( buttenSetElement );
  }

  @Override
  public boolean renderedOnRosterEdit() {
    return false;
  }

  @Override
  public List<ResourceBundleEntry> getEntries() {
    return IResourceBundleInfoProvider.NO_ENTRIES;
  }
}
