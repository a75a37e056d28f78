/*
 * Stand-in for the host platform's type container: creates an instance of a class by name.
 */
package kd.bos.dataentity;

public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("class not available to the stand-in: " + className, e);
        }
    }
}
