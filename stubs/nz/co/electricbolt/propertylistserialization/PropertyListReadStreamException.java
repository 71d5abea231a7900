// Stand-in for the propertylistserialization library (binary property lists), handing on to dd-plist.
package nz.co.electricbolt.propertylistserialization;

public class PropertyListReadStreamException extends Exception {
    public PropertyListReadStreamException(Throwable cause) {
        super(cause);
    }
}
