package games.teatime.core;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Reads fields of the host application's BuildConfig by reflection.
 * Returns null if the class or field cannot be read.
 */

public final class HostAppBuildConfig {

  public static <T> T get(Context appContext, String name) {
    // Stays null when any of the caught lookups fails.
    T result = null;

    try {
      // Uses the runtime package name, so the host app's BuildConfig is read, not this library's.
      String packageName = appContext.getPackageName();
      String classPath = packageName + ".BuildConfig";
      Field field = Class.forName(classPath).getField(name);
      // The field is static, so no instance is passed.
      result = (T) field.get(null);
    } catch (ClassNotFoundException exception) {
      exception.printStackTrace();
    } catch (NoSuchFieldException exception) {
      exception.printStackTrace();
    } catch (IllegalAccessException exception) {
      exception.printStackTrace();
    } catch (ClassCastException exception) {
      exception.printStackTrace();
    }

    return result;
  }

}
