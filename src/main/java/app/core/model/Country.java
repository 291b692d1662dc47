package app.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A country the store ships to or sells in: name and ISO code with its provinces (address form),
 * and for the multi-region start the region's country code and currency.
 */
public class Country implements Serializable {

    /** A state or province of a country. */
    public static class Province implements Serializable {
        private String stateName = "";
        private String code = "";

        public Province(String stateName, String code) {
            this.stateName = stateName;
            this.code = code;
        }

        public String getStateName() { return stateName; }
        public String getCode() { return code; }
    }

    private String name = "";
    private String code = "";
    private List<Province> provincesList = new ArrayList<>();
    public String countryCode = "";
    public String currency_code;
    public String currency_format;

    public Country() {
    }

    public Country(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** ISO 3166 alpha-2 code, e.g. "IN". */
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public List<Province> getProvincesList() { return provincesList; }
    public void setProvincesList(List<Province> provincesList) { this.provincesList = provincesList; }
}
