package com.quatator.addresscleaning;

/**
 * The address as originally entered by the user, together with the ids of
 * the form fields holding each part.
 */
public class OriginalAddress {
    /**
     * Each address part is stored with the id of the form field holding it. Each setter assigns
     * both together.
     */
    private String addressLine1;
    private String addressLine1Id;
    private String addressLine2;
    private String addressLine2Id;
    private String city;
    private String cityId;
    private String state;
    private String stateId;
    private String zipCode;
    private String zipCodeId;


    /**
     * @param addressLine1_in the first address line
     * @param id the id of the field holding it
     */
    public void setAddressLineOne(String addressLine1_in, String id)
    {
        // Passing a null id clears the stored id along with setting the value.
        this.addressLine1 = addressLine1_in;
        this.addressLine1Id = id;
    }


    /**
     * @param addressLine2_in the second address line
     * @param id the id of the field holding it
     */
    public void setAddressLineTwo(String addressLine2_in, String id)
    {
        this.addressLine2 = addressLine2_in;
        this.addressLine2Id = id;
    }


    /**
     * @param city_in the city
     * @param id the id of the field holding it
     */
    public void setCity(String city_in, String id)
    {
        this.city = city_in;
        this.cityId = id;
    }


    /**
     * @param state_in the state
     * @param id the id of the field holding it
     */
    public void setState(String state_in, String id)
    {
        this.state = state_in;
        this.stateId = id;
    }


    /**
     * @param zipCode_in the zip code
     * @param id the id of the field holding it
     */
    public void setZipCode(String zipCode_in, String id)
    {
        this.zipCode = zipCode_in;
        this.zipCodeId = id;
    }


    public String getAddressLineOneId()
    {
        return this.addressLine1Id;
    }


    public String getAddressLineTwoId()
    {
        return this.addressLine2Id;
    }


    public String getCityId()
    {
        return this.cityId;
    }


    public String getStateId()
    {
        return this.stateId;
    }


    public String getZipCodeId()
    {
        return this.zipCodeId;
    }

    /**
     * @return the address parts joined with "||"
     */
    public String printOriginalAddress()
    {
        // The parts are joined in the fixed order line 1, line 2, city, state, zip. A null part is
        // appended as the text null; for example "1 Main St", null, "Springfield", "ST", "12345"
        // gives "1 Main St||null||Springfield||ST||12345".
        StringBuilder address = new StringBuilder();
        address.append(this.addressLine1);
        address.append("||");
        address.append(this.addressLine2);
        address.append("||");
        address.append(this.city);
        address.append("||");
        address.append(this.state);
        address.append("||");
        address.append(this.zipCode);

        return address.toString();
    }

    public String getAddressLine1() {
        return this.addressLine1;
    }

    public String getAddressLine2() {
        return this.addressLine2;
    }

    public String getCity() {
        return this.city;
    }

    public String getState() {
        return this.state;
    }

    public String getZipCode() {
        return this.zipCode;
    }
}
