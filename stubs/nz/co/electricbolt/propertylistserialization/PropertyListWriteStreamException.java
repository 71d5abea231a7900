// Stand-in for the propertylistserialization library (binary property lists), handing on to dd-plist.
package nz.co.electricbolt.propertylistserialization;

public class PropertyListWriteStreamException extends Exception {
    public PropertyListWriteStreamException(Throwable cause) {
        super(cause);
    }
}
