// Stand-in for the Baidu location SDK's Address: this stand-in does no reverse geocoding, so every
// part is null.
package com.baidu.location;

public class Address {
    public final String city;
    public final String street;

    public Address(String city, String street) {
        this.city = city;
        this.street = street;
    }
}
