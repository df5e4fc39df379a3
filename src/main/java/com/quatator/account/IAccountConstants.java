/*
 * Holds shared keys for account data: an enum that pairs each portal-side field name with its
 * search index field name, dotted paths whose role and name-type predicates pick account-holder
 * values out of an account document, audit and move property names, and the lists of contact and
 * location paths searched for accounts and for work items. Interface fields are implicitly public,
 * static and final, so the lists declared without public are still visible to every caller, and no
 * field here can be reassigned.
 */
package com.quatator.account;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface IAccountConstants {

    // Account Index fields
    public enum IndexField {
        /**
         * For most entries both names are the same; SEARCH_VALUE_FIELD and ZIP_FIELD are the two
         * where the portal name and the index name differ.
         */
        ACCOUNT_ID_FIELD("id", "id"),
        ACCOUNT_NAME_FIELD("name", "name"),
        ACCOUNT_ENTITY_NAME_FIELD("entity_name", "entity_name"),
        ACCOUNT_FIRSTNAME("firstName", "firstName"),
        ACCOUNT_LASTNAME("lastName", "lastName"),
        ACCOUNT_COMPANYNAME("other_name", "other_name"),
        ACCOUNT_TYPE("account_type", "account_type"),
        /**
         * The portal's generic value field is looked up in the index under entity_name_search, so
         * a search on value runs against the entity name search field rather than a field called
         * value.
         */
        SEARCH_VALUE_FIELD("value", "entity_name_search"),
        ACCOUNT_NUMBER_FIELD("account_number", "account_number"),
        CITY_FIELD("city", "city"),
        /**
         * Portal name portal_code maps to index field postal_code, so code that builds index
         * queries has to use getSolrField rather than reuse the portal name.
         */
        ZIP_FIELD("portal_code", "postal_code"),
        STATE_FIELD("state_prov_cd", "state_prov_cd"),
        ADDRESS_FIELD("address", "address"),
        USERGROUP_FIELD("usergroupid", "usergroupid"),
        CREATEDDATE_FIELD("creation_time", "creation_time"),
        LASTUPDATED_FIELD("last_update_time", "last_update_time"),
        TAXID_FIELD("taxid", "taxid");

        private String solrField;
        private String portalField;

        /**
         * Arguments come portal name first and index name second, the reverse of the field
         * declaration order above. Swapping them in a new constant would cross the two names
         * wherever they differ.
         */
        IndexField(String portalField, String solrField) {
            this.portalField = portalField;
            this.solrField = solrField;
        }

        /**
         * Index-side name, taken from the second constructor argument.
         */
        public String getSolrField() {
            return solrField;
        }

        /**
         * Portal-side name, taken from the first constructor argument.
         */
        public String getPortalField() {
            return portalField;
        }
    }

    /**
     * Account holder name xpaths
     */
    public static final String ACCOUNT_FIRST_NAME_XPATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='P'].PersonName.GivenName";
    public static final String ACCOUNT_LAST_NAME_XPATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='P'].PersonName.Surname";
    /**
     * Same account-holder party as the person name paths, but NameTypeCd='C' selects the company
     * entry, and the value sits under CommlName rather than PersonName.
     */
    public static final String ACCOUNT_COMPANY_NAME_XPATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='C'].CommlName.CommercialName";

    /**
     * The address paths filter only on the AccountHolder role and carry no NameTypeCd predicate,
     * so they read the holder's Addr whatever name type it has.
     */
    public static final String ACCOUNTHOLDER_ADDR1_XPATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.Addr1";
    public static final String ACCOUNTHOLDER_ADDR2_XPATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.Addr2";
    public static final String ACCOUNTHOLDER_CITY_XPATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.City";
    public static final String ACCOUNTHOLDER_STATE_XPATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.StateProvCd";
    public static final String ACCOUNTHOLDER_ZIP_XPATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.PostalCode";

    /**
     * Unlike the paths above, this one has no AccountHolder role predicate, so it matches a TaxId
     * under any MiscParty in the document.
     */
    public static final String TAXID_XPATH = "MiscParty.GeneralPartyInfo.NameInfo.TaxIdentity.TaxId";

    /**
     * Account Type
     */
    public static final String ACCOUNT_TYPE_XPATH = "BroadLOBCd";

    /**
     * The Acount Number
     */
    public static final String ACCOUNT_NUMBER_XPATH = "AccountNumber";

    /**
     * Audit type ACCOUNT_MERGE
     */
    public static final String AUDIT_TYPE_MERGE =  "ACCOUNT_MERGE";

    /**
     * Audit type WORKITEM_MOVE
     */
    public static final String AUDIT_TYPE_MOVE =  "WORKITEM_MOVE";

    /**
     * Transaction Name property
     */
    public static final String MOVE_TRANSACTION = "MOVE_TRANSACTIONNAME";
    
    /**
     * Work item ID property
     */
    public static final String MOVE_WORKITEMID = "MOVE_WORKITEMID";

    /**
     * Page Name property
     */
    public static final String MOVE_PAGENAME = "MOVE_PAGENAME";

    /**
     * Contact information
     */
    public static final ElementPathExpression LOCATION_XPATH = new ElementPathExpression("Location");
    /**
     * Built once when the interface is initialized and shared by every caller; the two lists below
     * hold these same instances.
     */
    public static final ElementPathExpression CONTACT_XPATH = new ElementPathExpression("MiscParty");
    public static final ElementPathExpression CONTACT_ADDRESS_XPATH = new ElementPathExpression("MiscParty.GeneralPartyInfo.Addr");
    public static final ElementPathExpression INSURED_XPATH = new ElementPathExpression("InsuredOrPrincipal");
    public static final ElementPathExpression INSURED_ADDRESS_XPATH = new ElementPathExpression("InsuredOrPrincipal.GeneralPartyInfo.Addr");

    public static final ElementPathExpression WORK_COMP_INDIVIDUALS_XPATH = new ElementPathExpression("WorkCompLineBusiness.WorkCompIndividuals");

    /**
     * The commercial and personal variants nest MiscParty under CommlPolicy or PersPolicy, while
     * CONTACT_XPATH addresses MiscParty at the top level.
     */
    public static final ElementPathExpression COMMERCIAL_CONTACT_XPATH = new ElementPathExpression("CommlPolicy.MiscParty");
    public static final ElementPathExpression COMMERCIAL_CONTACT_ADDR_XPATH = new ElementPathExpression("CommlPolicy.MiscParty.GeneralPartyInfo.Addr");
    public static final ElementPathExpression PERSONAL_CONTACT_XPATH = new ElementPathExpression("PersPolicy.MiscParty");
    public static final ElementPathExpression PERSONAL_CONTACT_ADDR_XPATH = new ElementPathExpression("PersPolicy.MiscParty.GeneralPartyInfo.Addr");

    /**
     * List of the account contact and location xpaths
     */
    static final List<ElementPathExpression> ACCOUNT_SEARCH_XPATHS =
        Collections.unmodifiableList(Arrays.asList(CONTACT_XPATH, CONTACT_ADDRESS_XPATH, LOCATION_XPATH));

    /**
     * Covers the policy-level contacts and their addresses, the insured and its address, the
     * WorkCompIndividuals path and LOCATION_XPATH, which also appears in ACCOUNT_SEARCH_XPATHS.
     * The list is unmodifiable, so add or remove calls throw UnsupportedOperationException, and
     * new paths have to be added in this declaration.
     */
    static final List<ElementPathExpression>   WORK_ITEM_XPATHS =
        Collections.unmodifiableList(Arrays.asList(COMMERCIAL_CONTACT_XPATH, COMMERCIAL_CONTACT_ADDR_XPATH, PERSONAL_CONTACT_XPATH,
            PERSONAL_CONTACT_ADDR_XPATH,
            LOCATION_XPATH, INSURED_XPATH, INSURED_ADDRESS_XPATH, WORK_COMP_INDIVIDUALS_XPATH));

    /**
     * APData metadata field containing the ID of the Account in an external system.
     */
    public static APDataCollection.FieldId EXTERNAL_ACCOUNT_ID_FIELD_ID = APDataCollection.FieldId.acquire("ItemIdInfo.ExternalSystemId");

    /**
     * The xPath to an entity name for an account.
     */
    public static String ACCOUNT_ENTITY_NAME_XPATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='P'].PersonName.GivenName";
    
    /**
     * The xPath used by Account to pull the LossSummary.LOBCd
     */
    public static String ACCOUNT_LOSS_SUMMARY_LOBCD_XPATH = "Account.LossSummary.LOBCd";

    /**
     * The xPath used by Account to pull the LossSummary.ReportingPeriod.EffectiveDt
     */
    public static String ACCOUNT_LOSS_SUMMARY_EFFECTIVE_DATE_XPATH = "Account.LossSummary.ReportingPeriod.EffectiveDt";

    /**
     * The xPath used by Account to pull the LossSummary.ReportingPeriod.ExpirationDt
     */
    public static String ACCOUNT_LOSS_SUMMARY_EXPIRATION_DATE_XPATH = "Account.LossSummary.ReportingPeriod.ExpirationDt";
    
    /**
     * The xPath used by Account to pull the LossSummary.PolicyNumber
     */
    public static String ACCOUNT_LOSS_SUMMARY_POLICY_NUMBER_XPATH = "Account.LossSummary.PolicyNumber";

    /**
     * The xPath used by Account to pull the LossSummary.InsurerName
     */
    public static String ACCOUNT_LOSS_SUMMARY_INSURER_NAME_XPATH = "Account.LossSummary.InsurerName";
    
    /**
     * The xPath used by Account to pull the LossSummary.NumClaims
     */
    public static String ACCOUNT_LOSS_SUMMARY_NUMBER_OF_CLAIMS_XPATH = "Account.LossSummary.NumClaims";
    
    /**
     * The xPath used by Account to pull the LossSummary.TotalPaidAmt.Amt
     */
    public static String ACCOUNT_LOSS_SUMMARY_TOTAL_CLAIM_AMOUNT_XPATH = "Account.LossSummary.TotalPaidAmt.Amt";
}
