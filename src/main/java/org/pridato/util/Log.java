/*
 * Static wrappers forward to android.util.Log at each priority (d, e, i, v, w, wtf), each in four
 * forms: an explicit tag, a class whose simple name becomes the tag, an object whose runtime
 * class's simple name becomes the tag, or an object alone whose declared fields become the
 * message. The message is built with String.format before the platform call, so formatting runs
 * whether or not that priority is shown. The object-only forms share objectToString, which reads
 * fields by reflection.
 */
package org.pridato.util;

import java.lang.reflect.Field;

public final class Log {

    /**
     * msg is a java.util.Formatter pattern, so a stray % or a specifier that does not match args
     * makes String.format throw before anything is logged; a literal percent sign needs %% even
     * when no args are passed.
     */
    public static void d(String tag, String msg, Object... args) {
        android.util.Log.d(tag, String.format(msg, args));
    }

    public static <T> void d(Class<T> tag, String msg, Object... args) {
        android.util.Log.d(tag.getSimpleName(), String.format(msg, args));
    }

    /**
     * The tag comes from the runtime class, so a subclass instance logs under the subclass's name;
     * a null object throws NullPointerException from getClass().
     */
    public static <T> void d(T object, String msg, Object... args) {
        android.util.Log.d(object.getClass().getSimpleName(), String.format(msg, args));
    }

    /**
     * Same runtime-class tag as above, but the message is the multi-line field dump built by
     * objectToString.
     */
    public static <T> void d(T object) {
        android.util.Log.d(object.getClass().getSimpleName(), objectToString(object));
    }

    public static void e(String tag, String msg, Object... args) {
        android.util.Log.e(tag, String.format(msg, args));
    }

    public static <T> void e(Class<T> tag, String msg, Object... args) {
        android.util.Log.e(tag.getSimpleName(), String.format(msg, args));
    }

    public static <T> void e(T object, String msg, Object... args) {
        android.util.Log.e(object.getClass().getSimpleName(), String.format(msg, args));
    }

    public static <T> void e(T object) {
        android.util.Log.e(object.getClass().getSimpleName(), objectToString(object));
    }

    public static void i(String tag, String msg, Object... args) {
        android.util.Log.i(tag, String.format(msg, args));
    }

    public static <T> void i(Class<T> tag, String msg, Object... args) {
        android.util.Log.i(tag.getSimpleName(), String.format(msg, args));
    }

    public static <T> void i(T object, String msg, Object... args) {
        android.util.Log.i(object.getClass().getSimpleName(), String.format(msg, args));
    }

    public static <T> void i(T object) {
        android.util.Log.i(object.getClass().getSimpleName(), objectToString(object));
    }

    public static void v(String tag, String msg, Object... args) {
        android.util.Log.v(tag, String.format(msg, args));
    }

    public static <T> void v(Class<T> tag, String msg, Object... args) {
        android.util.Log.v(tag.getSimpleName(), String.format(msg, args));
    }

    public static <T> void v(T object, String msg, Object... args) {
        android.util.Log.v(object.getClass().getSimpleName(), String.format(msg, args));
    }

    public static <T> void v(T object) {
        android.util.Log.v(object.getClass().getSimpleName(), objectToString(object));
    }

    public static void w(String tag, String msg, Object... args) {
        android.util.Log.w(tag, String.format(msg, args));
    }

    public static <T> void w(Class<T> tag, String msg, Object... args) {
        android.util.Log.w(tag.getSimpleName(), String.format(msg, args));
    }

    public static <T> void w(T object, String msg, Object... args) {
        android.util.Log.w(object.getClass().getSimpleName(), String.format(msg, args));
    }

    public static <T> void w(T object) {
        android.util.Log.w(object.getClass().getSimpleName(), objectToString(object));
    }

    public static void wtf(String tag, String msg, Object... args) {
        android.util.Log.wtf(tag, String.format(msg, args));
    }

    public static <T> void wtf(Class<T> tag, String msg, Object... args) {
        android.util.Log.wtf(tag.getSimpleName(), String.format(msg, args));
    }

    public static <T> void wtf(T object, String msg, Object... args) {
        android.util.Log.wtf(object.getClass().getSimpleName(), String.format(msg, args));
    }

    public static <T> void wtf(T object) {
        android.util.Log.wtf(object.getClass().getSimpleName(), objectToString(object));
    }

    /**
     * For a class Point with int fields x=1 and y=2 the result is "pkg.Point Object {", then "  x:
     * 1", then "  y: 2", then "}", with each line ending in the platform separator. Only fields
     * declared by the runtime class itself are listed, static ones included; inherited fields are
     * left out.
     */
    private static <T> String objectToString(T object) {
        StringBuilder result = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        result.append(object.getClass().getName());
        result.append(" Object {");
        result.append(newLine);

        Field[] fields = object.getClass().getDeclaredFields();

        for (Field field : fields) {
            result.append("  ");
            try {
                result.append(field.getName());
                result.append(": ");
                // append(Object) goes through String.valueOf, so a null field prints "null",
                // primitives print boxed, and references use their own toString.
                result.append(field.get(object));
            } catch (IllegalAccessException e) {
                // "  name: " was already appended before get threw, so that field's line stays
                // without a value. The error is logged under Log's own tag, and the loop goes on
                // to the next field.
                e(Log.class, e.getLocalizedMessage());
            }
            result.append(newLine);
        }

        result.append("}");

        return result.toString();
    }
}
