/*
 * Turns PDF definition resources into form artifacts stored in a PDFDefinitionRepository, and
 * answers lookups of those artifacts by lob code. For each resource, load expands include elements
 * with PDFDefinitionParser and calls applyIdAttributes. It then reads each form child of the root
 * into a Form through the read helpers, resolves form groups against the forms just read, and
 * queues the resulting Forms set on the repository. The repository is committed once, after every
 * resource has been handled. The query methods fetch that repository through ResourceRepository
 * and filter its compiled entities by lob code.
 */
package com.quatator.pdf.resource;

import com.quatator.domXML.transform.TransformationAggregator;
import com.quatator.domXML.transform.TransformerFactory;
import com.quatator.domXML.transform.TransformerType;
import com.quatator.logging.LoggingManager;
import com.quatator.product.Artifact;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The resource provider for PDF definitions.
 * Parses and processes resources and caches the artifacts for use by PDF Forms generation code.
 */
public class PDFDefinitionResourceProvider extends ResourceProvider {

    private static final Logger LOGGER = LoggingManager.getLogger( PDFDefinitionResourceProvider.class.getName() );

    /**
     * Element and attribute names looked up in the definition XML; changing one changes which
     * markup every reader below recognises.
     */
    private static final String FIELD = "field";
    private static final String FIELDS = "fields";
    private static final String CHECKBOX_GROUP = "checkBoxGroup";
    private static final String CHECKBOX = "checkBox";
    private static final String ELABEL = "eLabel";
    private static final String CLASS_NAME = "javaclass";
    private static final String RESOURCE_ID = "resourceId";
    private static final String VALUE = "value";
    private static final String XPATH = "xpath";
    private static final String DEFAULT_VALUE = "defaultValue";

    /**
     * Creates the provider for PDF definition resources.
     */
    public PDFDefinitionResourceProvider() {
        // The same type PDFDefinitionRepository.get passes to
        // ResourceProvider.getResourceProvider, so both paths reach the repository belonging to
        // this provider.
        super( ResourceType.PDF_DEFINITION );
    }

    /**
     * Gets a form resource for the lob and form name provided.
     * 
     * @param lobCode the lob code of the lob
     * @param formResourceId the resources related form resource id
     * @return a form or null if not found
     * @throws ResourceException when the resource cannot be found or read from.
     */
    public Form getFormArtifact( String lobCode, String formResourceId ) throws ResourceException {
        // Linear scan of every form for the lob; the first form whose resource id matches is
        // returned, and since the underlying map is a HashMap, which duplicate wins across
        // definitions is not fixed.
        List<Form> forms = getFormArtifacts( lobCode );
        for ( Form form : forms ) {
            if ( form.getFormResourceId().equals( formResourceId ) ) {
                return form;
            }
        }
        // Reached both when the lob has forms but none match and when the lob has no forms at all.
        return null;
    }

    /**
     * Retrieves all the form for the given lob.
     * 
     * @param lobCode the lob code.
     * @return the list of forms. The list maybe empty.
     * @throws ResourceException when the resource cannot be found or read from.
     */
    public List<Form> getFormArtifacts( String lobCode ) throws ResourceException {
        ResourceRepository commonRepository = ResourceRepository.getRepository();
        // The cast relies on the repository object kept for this provider being the
        // PDFDefinitionRepository that load returns.
        PDFDefinitionRepository pdfDefinitionRepository = (PDFDefinitionRepository) commonRepository.get( this );
        // getCompiledEntities builds a new map from every serializer in the cache manager on each
        // call, so each query walks all cached definitions.
        Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledEntities = pdfDefinitionRepository.getCompiledEntities();
        List<Form> formArtifacts = new ArrayList<Form>();
        for ( Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResource : compiledEntities.entrySet() ) {
            PDFDefinitionRepository.FormKey key = (PDFDefinitionRepository.FormKey) compiledResource.getKey();
            // The key holds lob code and version, so when two versions of lob "A" are cached, both
            // match here and their forms are concatenated.
            if ( key.getLobCode().equals( lobCode ) ) {
                CompiledFormEntity resourceEntity = (CompiledFormEntity) compiledResource.getValue();
                formArtifacts.addAll( resourceEntity.getFormArtifacts().getForms() );
            }
        }

        // Empty, not null, when no compiled entity carries the lob code.
        return formArtifacts;
    }

    /**
     * Retrieves all a list of form group for the given lob.
     * 
     * @param lobCode the lob code.
     * @return the list of forms group. The list may be empty.
     * @throws ResourceException when the resource cannot be found or read from.
     */
    public List<FormGroup> getFormGroups( String lobCode ) throws ResourceException {
        ResourceRepository commonRepository = ResourceRepository.getRepository();
        PDFDefinitionRepository pdfDefinitionRepository = (PDFDefinitionRepository) commonRepository.get( this );
        Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledEntities = pdfDefinitionRepository.getCompiledEntities();
        List<FormGroup> collections = new ArrayList<FormGroup>();
        for ( Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResource : compiledEntities.entrySet() ) {
            PDFDefinitionRepository.FormKey key = (PDFDefinitionRepository.FormKey) compiledResource.getKey();
            if ( key.getLobCode().equals( lobCode ) ) {
                CompiledFormEntity resourceEntity = (CompiledFormEntity) compiledResource.getValue();
                // Same filtering as getFormArtifacts, collecting groups instead of forms; groups
                // from every matching version are concatenated.
                collections.addAll( resourceEntity.getFormArtifacts().getFormGroups() );
            }
        }

        return collections;
    }

    /**
     * Implemented load method.
     */
    @Override
    public Object load( Resource[] resources ) throws ResourceException {

        LOGGER.config( "Loading PDF definition repository" );

        // One fresh repository per load call; every resource in the array is added to it before
        // the single commit below.
        PDFDefinitionRepository pdfDefinitionRepository = new PDFDefinitionRepository();
        for ( Resource resource : resources ) {
            Artifact artifact = this.getRelatedArtifact( resource );
            LOGGER.config( String.format( "Loading pdf definition: '%s'", resource.getResourceId() ) );

            // Its resource id becomes each form's resource path and is also the base handed to
            // TransformerFactory for the form's transformer.
            Resource transformerPath = artifact.buildResource( ResourceType.PDF_DEFINITION, null );
            PDFDefinitionParser parser = new PDFDefinitionParser( resource );
            // Every include element is replaced by the root element of the referenced file,
            // searched first beside the definition and then under the WEB-INF context folder; an
            // unresolvable include throws ResourceException and aborts the whole load.
            Document resourceContent = parser.parse();

            // Runs on the expanded document, so it sees content pulled in by includes as well as
            // the definition's own markup.
            applyIdAttributes( resourceContent, resource );

            // If the root has no lob attribute this is null, and the null lob code then goes into
            // every Form and into the repository key.
            String lobCode = resourceContent.getRootElement().getAttributeValue( "lob" );
            Forms forms = new Forms(lobCode);

            // Only direct children of the root named form are read; form elements nested deeper
            // are ignored.
            for ( Element formElement : resourceContent.getRootElement().getChildren( "form" ) ) {
                Form formArtifact = new Form( formElement.getAttributeValue( RESOURCE_ID ) );
                formArtifact.setLobCode( lobCode );
                formArtifact.setClassName( formElement.getAttributeValue( CLASS_NAME ) );
                formArtifact.setResourcePath( transformerPath.getResourceId() );
                formArtifact.setFormName( formElement.getAttributeValue( "name" ) );

                readTransformer( formArtifact, formElement, transformerPath );
                // Runs before the field readers, which call applyVariables on this form while
                // building each xpath data source.
                readVariables(formArtifact, formElement);
                readFormFields( formArtifact, formElement );
                readScheduleFields( formArtifact, formElement );
                readOverflowFields( formArtifact, formElement );
                readValidator( formArtifact, formElement );
                forms.add(formArtifact);
            }
            // Runs after all forms are added, because group membership is resolved by matching
            // names against forms already in the set; a missing formGroups element yields null,
            // which readFormPackages skips.
            readFormPackages( resourceContent.getRootElement().getChild("formGroups"), forms);

            // When the cache manager already contains the lob and version key, add returns false
            // and this definition is not queued; the return value is not checked here.
            pdfDefinitionRepository.add(forms, resource );
        }

        // APException from the commit is wrapped so callers of load see only ResourceException.
        try {
            pdfDefinitionRepository.commit();
            return pdfDefinitionRepository;
        } catch ( APException apException ) {
            throw new ResourceException(apException);
        }
    }

    /**
     * Each group child becomes a FormGroup that is added to the set before its members are
     * resolved.
     */
    private void readFormPackages(Element packagesElement, Forms forms) {
        if (packagesElement!=null) {
            for (Element packageElement : packagesElement.getChildren( "group" )) {
                String packageName = packageElement.getAttributeValue("name");
                String title = packageElement.getAttributeValue("title");

                FormGroup unit = new FormGroup();
                unit.setName(packageName);
                unit.setTitle(title);
                forms.add(unit);

                setFormGroup(packageElement, unit, forms);
            }
        }
    }

    /**
     * Each formResource text, trimmed, is compared case-insensitively with every form name, so
     * "auto policy" matches a form named "AUTO POLICY"; a name matching several forms adds each of
     * them, and one matching none adds nothing.
     */
    private void setFormGroup(Element groupElement, FormGroup unit, Forms forms) {
        for (Element resourceElement : groupElement.getChildren("formResource")) {
            String formName = resourceElement.getTextTrim();
            for (Form form : forms.getForms()) {
                if (form.getFormName().equalsIgnoreCase(formName)) {
                    unit.addForm(form);
                }
            }
        }
    }
    
    /**
     * Reads the name/value pairs of the variable elements nested in variables elements into the form.
     * 
     * @param formArtifact
     * @param formElement
     */
    private void readVariables(Form formArtifact, Element formElement) {
        // Several variables elements are allowed; their pairs are added in document order.
        for (Element variableElements : formElement.getChildren("variables")) {
            for (Element variableElement : variableElements.getChildren("variable")) {
                formArtifact.addVariables(variableElement.getAttributeValue("name"),variableElement.getAttributeValue(VALUE));  
            }
        }
    }

    /**
     * Only the first transformer child is used; the factory is asked for an aggregator, which is
     * why the result is cast to TransformationAggregator.
     */
    private void readTransformer( Form formArtifact, Element formElement, Resource transformerPath ) throws ResourceException {
        Element transformer = formElement.getChild( "transformer" );
        if ( null != transformer ) {
            TransformationAggregator aggregator = (TransformationAggregator) TransformerFactory.create( transformer, transformerPath, TransformerType.aggregator );
            formArtifact.setTransformer( aggregator );
        }
    }

    /**
     * Each schedule element becomes a FormSchedule added to the form before its fields are filled
     * in; the same form is passed down so data sources can use its applyVariables.
     */
    private void readScheduleFields( Form formArtifact, Element formElement ) {
        for ( Element repeatElement : formElement.getChildren( "schedule" ) ) {
            FormSchedule schedule = new FormSchedule();
            schedule.setName( repeatElement.getAttributeValue( "name" ) );
            schedule.setOverflowScheduleTarget( repeatElement.getAttributeValue( "overflow" ) );
            schedule.setDataSource( repeatElement.getAttributeValue( "source" ) );
            formArtifact.addSchedule( schedule );
            for ( Element fieldElements : repeatElement.getChildren( FIELDS ) ) {
                for ( Element fieldElement : fieldElements.getChildren( FIELD ) ) {
                    schedule.addFormField( createFormField( formArtifact, fieldElement ) );
                }
                for ( Element fieldElement : fieldElements.getChildren( CHECKBOX_GROUP ) ) {
                    schedule.addCheckBoxGroup( createCheckBoxGroup( formArtifact, fieldElement ) );
                }
            }

            // A schedule's optional repeat block is read after its own fields, and only its first
            // repeat child counts.
            readScheduleRepeat( formArtifact, schedule, repeatElement );
        }
    }

    private void readScheduleRepeat( Form formArtifact, FormSchedule schedule, Element scheduleElement ) {
        Element repeatElement = scheduleElement.getChild( "repeat" );
        if ( null != repeatElement ) {
            String size = repeatElement.getAttributeValue( "size" );
            // size is required: a missing or non-numeric value makes Integer.parseInt throw
            // NumberFormatException, which escapes load uncaught.
            FormRepeat repeat = new FormRepeat( Integer.parseInt( size ) );
            schedule.setFormRepeat( repeat );
            repeat.setName( repeatElement.getAttributeValue( "name" ) );
            repeat.setDataSource( repeatElement.getAttributeValue( "source" ) );
            repeat.setScheduleResourceId( repeatElement.getAttributeValue( RESOURCE_ID ) );
            for ( Element fieldElements : repeatElement.getChildren( FIELDS ) ) {
                for ( Element fieldElement : fieldElements.getChildren( FIELD ) ) {
                    repeat.addFormField( createFormField( formArtifact, fieldElement ) );
                }
                for ( Element fieldElement : fieldElements.getChildren( CHECKBOX_GROUP ) ) {
                    repeat.addCheckBoxGroup( createCheckBoxGroup( formArtifact, fieldElement ) );
                }
            }
        }
    }

    /**
     * getChildren looks only at direct children, so fields inside schedule, repeat or overflow
     * blocks are not added to the form here; their own readers handle them.
     */
    private void readFormFields( Form formArtifact, Element formElement ) {
        for ( Element fieldElements : formElement.getChildren( FIELDS ) ) {
            for ( Element fieldElement : fieldElements.getChildren( FIELD ) ) {
                formArtifact.addFormField( createFormField( formArtifact, fieldElement ) );
            }
            for ( Element fieldElement : fieldElements.getChildren( CHECKBOX_GROUP ) ) {
                formArtifact.addCheckBoxGroup( createCheckBoxGroup( formArtifact, fieldElement ) );
            }
        }
    }

    /**
     * Builds a check box group, with its check boxes and their details, from the given element.
     * 
     * @param formArtifact
     * @param fieldElement
     * @return the check box group.
     */
    private CheckBoxGroup createCheckBoxGroup( Form formArtifact, Element fieldElement ) {
        // The group's label is always the empty string; only the check boxes inside it take eLabel
        // text from the XML.
        CheckBoxGroup checkBoxGroup = new CheckBoxGroup( "" );
        checkBoxGroup.setClassName( fieldElement.getAttributeValue( CLASS_NAME ) );
        checkBoxGroup.setDefaultValue( fieldElement.getAttributeValue( DEFAULT_VALUE ) );

        // The group is passed where a FormField is expected, so it gets xpath and tdf data sources
        // exactly as a plain field does.
        this.addDataSources( formArtifact, checkBoxGroup, fieldElement );

        for ( Element checkBoxElement : fieldElement.getChildren( CHECKBOX ) ) {
            CheckBox checkBox = new CheckBox();
            checkBox.seteLabel( checkBoxElement.getChildText( ELABEL ) );
            checkBox.setTrueValue( checkBoxElement.getAttributeValue( "trueValue" ) );
            checkBoxGroup.addCheckBox( checkBox );
            // Only the first checkBoxDetail of a check box is read; each tdf under it maps a
            // transaction id to a tdf field id.
            Element detailElement = checkBoxElement.getChild( "checkBoxDetail" );
            if ( null != detailElement ) {
                CheckBoxDetail detail = new CheckBoxDetail();
                detail.setClassName( detailElement.getAttributeValue( CLASS_NAME ) );
                detail.setXpath( detailElement.getChildText( XPATH ) );
                detail.setDefaultValue( detailElement.getAttributeValue( DEFAULT_VALUE ) );
                detail.seteLabel( detailElement.getChildText( ELABEL ) );
                for ( Element tdfElement : detailElement.getChildren( "tdf" ) ) {
                    detail.addTdfFieldId( tdfElement.getAttributeValue( "transactionId" ), tdfElement.getAttributeValue( "tdfFieldId" ) );
                }
                checkBox.setDetail( detail );
            }
        }
        return checkBoxGroup;
    }

    /**
     * Builds one field from its element: the eLabel child text names it, and attributes, format,
     * counters, params, value maps and data sources are attached in turn.
     */
    private FormField createFormField( Form formArtifact, Element fieldElement ) {
        String eLabel = fieldElement.getChildText( ELABEL );
        FormField field = new FormField( eLabel );
        field.setFieldType( fieldElement.getAttributeValue( "type" ) );
        field.setIndexRef( fieldElement.getAttributeValue( "indexRef" ) );

        // Add the formatter
        Element formatElement = fieldElement.getChild( "format" );

        field.setDefaultValue( fieldElement.getAttributeValue( DEFAULT_VALUE ) );
        if ( formatElement != null ) {
            field.setFormatter(
                    formatElement.getAttributeValue( "type" ),
                    formatElement.getAttributeValue( "pattern" ),
                    formatElement.getAttributeValue( CLASS_NAME ) );
        }
        field.setClassName( fieldElement.getAttributeValue( CLASS_NAME ) );
        field.setYesValue( fieldElement.getAttributeValue( "yesValue" ) );
        // multiValue is compared ignoring case but negate exactly, so an attribute value of "True"
        // sets multiValue yet leaves negate false.
        field.setMultiValue( "true".equalsIgnoreCase( fieldElement.getAttributeValue( "multiValue" ) ) );
        field.setNegate( "true".equals( fieldElement.getAttributeValue( "negate" ) ) );
        setCounterArray( field, fieldElement );
        // Add custom parameters
        addCustomParams( field, fieldElement );

        // Add static value maps and data sources
        addStaticValues( field, fieldElement );
        addDataSources( formArtifact, field, fieldElement );

        return field;
    }

    private void addDataSources( Form formArtifact, FormField field, Element fieldElement ) {
        // All xpath sources are added before any tdf source, whatever their order in the document;
        // the order attribute is kept as text for later sequencing.
        for ( Element tdfElement : fieldElement.getChildren( XPATH ) ) {
            // The trimmed xpath text is passed through the form's applyVariables before being
            // stored.
            FieldDataSource src = new FieldDataSource(formArtifact.applyVariables(tdfElement.getTextTrim()));
            src.setExecutionOrder( tdfElement.getAttributeValue( "order" ) );
            field.addDataSource( src );
        }
        for ( Element tdfElement : fieldElement.getChildren( "tdf" ) ) {
            // tdf sources take their value from the tdfFieldId attribute and are flagged so they
            // can be told apart from xpath sources.
            FieldDataSource src = new FieldDataSource( tdfElement.getAttributeValue( "tdfFieldId" ) );
            src.setTdfId( true );
            src.setTransactionId( tdfElement.getAttributeValue( "transactionId" ) );
            src.setExecutionOrder( tdfElement.getAttributeValue( "order" ) );
            field.addDataSource( src );
        }
    }

    private void addStaticValues( FormField field, Element fieldElement ) {
        // Add field value maps.
        Element valuesElement = fieldElement.getChild( "fieldValues" );
        // A missing fieldValues element leaves the field without value maps.
        if ( valuesElement != null ) {
            for ( Element elm : valuesElement.getChildren( "fieldValue" ) ) {
                field.addValueMap( elm.getAttributeValue( "sourceValue" ), elm.getAttributeValue( "targetValue" ) );
            }
        }
    }

    private void addCustomParams( FormField field, Element fieldElement ) {
        Element paramsElement = fieldElement.getChild( "params" );
        if ( null != paramsElement ) {
            for ( Element elm : paramsElement.getChildren( "param" ) ) {
                field.addCustomParam( elm.getAttributeValue( "name" ), elm.getAttributeValue( VALUE ) );
            }
        }
    }

    /**
     * Each eLabelCounters row becomes one String array: a row with three eLabelCounter children
     * gives a length-3 array, and an empty row gives a length-0 array.
     */
    private void setCounterArray( FormField field, Element fieldElement ) {
        for ( Element rowElement : fieldElement.getChildren( "eLabelCounters" ) ) {
            List<String> counters = new ArrayList<String>();
            for ( Element counterElement : rowElement.getChildren( "eLabelCounter" ) ) {
                counters.add( counterElement.getTextTrim() );
            }
            String[] counterArray = new String[counters.size()];
            counters.toArray( counterArray );
            field.addFieldCounterArray( counterArray );
        }
    }

    private void readOverflowFields( Form formArtifact, Element formElement ) {
        for ( Element scheduleElement : formElement.getChildren( "overflow" ) ) {
            OverflowSchedule schedule = new OverflowSchedule( scheduleElement.getAttributeValue( RESOURCE_ID ) );
            schedule.setName( scheduleElement.getAttributeValue( "name" ) );
            // As with repeat, a missing or non-numeric size throws NumberFormatException.
            schedule.setSize( Integer.parseInt( scheduleElement.getAttributeValue( "size" ) ) );
            schedule.setOverflowIndicatorELabel( scheduleElement.getAttributeValue( "scheduleIndicator" ) ); 
            // Only the exact value "text" sets the flag; any other type, or none, leaves the
            // schedule at its default.
            if ("text".equals(scheduleElement.getAttributeValue("type"))) {
                schedule.setTextFieldOverlow(true);
            }
            for ( Element fieldElements : scheduleElement.getChildren( FIELDS ) ) {
                for ( Element fieldElement : fieldElements.getChildren( FIELD ) ) {
                    schedule.addFormField( createFormField( formArtifact, fieldElement ) );
                }
                for ( Element fieldElement : fieldElements.getChildren( CHECKBOX_GROUP ) ) {
                    schedule.addCheckBoxGroup( createCheckBoxGroup( formArtifact, fieldElement ) );
                }
            }
            
            // Pagination is optional; when absent the page and total page labels are not set.
            Element pageAnnotation = scheduleElement.getChild("pagination");
            if (null!=pageAnnotation) {
                schedule.setCurrentPageElabel(pageAnnotation.getAttributeValue("pageElabel"));
                schedule.setTotalPageElabel(pageAnnotation.getAttributeValue("totalPageElabel"));
            }
            formArtifact.addOverflowSchedule( schedule );
        }
    }

    private void readValidator( Form formArtifact, Element formElement ) {
        Element buildWhere = formElement.getChild( "criteria" );
        // Criteria are optional and only the first criteria child is read.
        if ( buildWhere != null ) {
            FormCriteria formCriteria = new FormCriteria();
            formCriteria.setJavaClass( buildWhere.getAttributeValue( CLASS_NAME ) );
            for ( Element xpathElement : buildWhere.getChildren( "condition" ) ) {
                // Each condition's xpath and value attributes are passed in document order.
                formCriteria.setXpathValuePair( xpathElement.getAttributeValue( XPATH ), xpathElement.getAttributeValue( VALUE ) );
            }
            for ( Element xpathElement : buildWhere.getChildren( "transactionType" ) ) {
                // Transaction types are taken from trimmed element text, not attributes.
                formCriteria.addValidTransactionTypes( xpathElement.getTextTrim() );
            }
            formArtifact.setFormCriteria( formCriteria );
        }
    }
}
