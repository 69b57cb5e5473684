package id.koki.models.maps;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * class for retrieving one maps api reverse geo coding result
 */
public class MapsResult {
    @SerializedName("address_components")
    private List<AddressComponent> addressComponents;
    @SerializedName("formatted_address")
    private String formattedAddress;

    /**
     * @return The parts of the address, each tagged with its types
     */
    public List<AddressComponent> getAddressComponents() {
        return addressComponents;
    }

    /**
     * @return The whole address as one line
     */
    public String getFormattedAddress() {
        return formattedAddress;
    }

    /**
     * One part of the address, such as the street ("route") or the city ("locality").
     */
    public static class AddressComponent {
        @SerializedName("long_name")
        private String longName;
        @SerializedName("types")
        private List<String> types;

        public String getLongName() {
            return longName;
        }

        public List<String> getTypes() {
            return types;
        }
    }
}
