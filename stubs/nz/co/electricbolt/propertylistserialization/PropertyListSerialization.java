// Stand-in for the propertylistserialization library (binary property lists), handing on to dd-plist.
// Arrays read back as ArrayList and integers as Long.
package nz.co.electricbolt.propertylistserialization;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.ArrayList;

/**
 * Only arrays reached through other arrays become ArrayList and only such integers become Long;
 * values inside dictionaries keep dd-plist's own conversion.
 */
public class PropertyListSerialization {
    public enum Format { Binary }

    public static Object propertyListWithData(byte[] data, Format format) throws PropertyListReadStreamException {
        try {
            return toJava(BinaryPropertyListParser.parse(data));
        } catch (Exception e) {
            throw new PropertyListReadStreamException(e);
        }
    }

    public static byte[] dataWithPropertyList(Object obj, Format format) throws PropertyListWriteStreamException {
        try {
            return BinaryPropertyListWriter.writeToArray(NSObject.fromJavaObject(obj));
        } catch (Exception e) {
            throw new PropertyListWriteStreamException(e);
        }
    }

    private static Object toJava(NSObject object) {
        if (object instanceof NSArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (NSObject element : ((NSArray) object).getArray()) list.add(toJava(element));
            return list;
        }
        if (object instanceof NSNumber && ((NSNumber) object).isInteger()) return ((NSNumber) object).longValue();
        return object.toJavaObject();
    }
}
