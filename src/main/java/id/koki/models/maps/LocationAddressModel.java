/*
 * Keeps a point's coordinates, given once at construction, together with the address parts that a
 * caller fills in afterwards, one setter at a time; of those parts, only the city, street name and
 * street number can be read back.
 */
package id.koki.models.maps;

/**
 * The address of a picked point, parsed from a reverse geocoding answer by LocationHelper. Parts
 * that the answer lacks stay null.
 */
public class LocationAddressModel {
    /**
     * Set only by the constructor, since no setter touches the coordinates.
     */
    private double latitude;
    private double longitude;
    private String city;
    private String streetName;
    private String streetNumber;
    private String postalCode;
    private String state;
    private String country;
    private String formattedAddress;

    public LocationAddressModel(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCity() {
        return city;
    }

    /**
     * Each setter replaces the value as given, so a null argument clears that part again.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }
}
