/*
 * Looks a resource id up by reflection on the public nested classes of an R class.
 */
package com.veltenia.tinomobile;

/**
 * Looks up resource ids by name in a generated R class, as Resources.getIdentifier does.
 */
public class ResourceUtils {

    /**
     * Returns the value of the static field name in the nested class type of rClass, for example
     * ("layout", "page646") gives R.layout.page646, or 0 where there is no such resource.
     */
    public static int getResourceByName(Class<?> rClass, String type, String name) {
        // getClasses lists only public member classes; the first whose simple name equals type
        // decides the answer.
        for (Class<?> nested : rClass.getClasses()) {
            if (nested.getSimpleName().equals(type)) {
                try {
                    return nested.getField(name).getInt(null);
                } catch (Exception exc) {
                    return 0;
                }
            }
        }
        // Reached when no nested class has that name.
        return 0;
    }
}
