package com.google.android.libraries.places.compat;

/**
 * Stand-in for places-compat's AutocompleteFilter (Places autocomplete is not served here): the
 * country that the stand-in autocomplete screen limits its suggestions to. Its data files hold
 * cities only, so the type filter is met as it is.
 */
public final class AutocompleteFilter {

    public static final int TYPE_FILTER_CITIES = 5;

    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public static final class Builder {
        private String country;

        /**
         * The type filter is dropped in this stub, while places-compat limits its suggestions to
         * that type.
         */
        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
