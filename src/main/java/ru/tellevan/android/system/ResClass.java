package ru.tellevan.android.system;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Класс для работы с классом ресурсов
 * <p>
 * Так как используется совместно с приложением и с библиотекой, то
 * чтение переменных класса ресурсов производится через их имена.
 * </p>
 */
public class ResClass {

    /**
     * All state is static and shared by every caller in the process.
     */
    private static boolean err = false;
    private static boolean init = false;
    private static String packageName = "";

    private static Class<?> stringClass = null;
    private static Class<?> rawClass = null;

    /**
     * Получение идентификатора строки по его наименованию
     */
    public static int getStringId(String attr, Context cnt) {
        int res = 0;

        // loadResourceClasses returns true on error, so the lookup runs only after a good load.
        // Otherwise the id stays 0.
        if (!loadResourceClasses(cnt))
            res = getClassId(attr, cnt, stringClass);

        return res;
    }

    /**
     * Получение строки по ее наименованию
     */
    public static String getString(String attr, Context cnt) {
        String res = null;
        int id = getStringId(attr, cnt);
        // Resource ids are never 0, so 0 means "not found", and null is returned.
        if (id != 0)
            res = cnt.getString(id);

        return res;
    }

    /**
     * Получение идентификатора файлового ресурса по его наименованию
     */
    public static int getRawId(String attr, Context cnt) {
        int res = 0;

        if (!loadResourceClasses(cnt))
            res = getClassId(attr, cnt, rawClass);

        return res;
    }


    /**
     * Чтение поля заданного класс на основании имени переменной
     */
    public static int getClassId(String attr, Context cnt, Class<?> stringClass) {
        int res = 0;

        // After a failed load, this returns 0 without touching the class argument, which may still
        // be null.
        if (!isErr())
            try {
                Field idField = stringClass.getField(attr);
                // R fields are static ints, so no instance is needed.
                res = idField.getInt(null);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                Log.i("ResClass", "getClassId: attr=[" + attr + "]");
                res = 0;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                res = 0;
            }

        return res;
    }

    /**
     * Произошла ли ошибка при работе с классом ресурсов
     */
    public static boolean isErr() {
        return err;
    }

    public static void setErr(boolean err) {
        ResClass.err = err;
    }

    /**
     * Метод чтения данных класса ресурсов библиотеки
     */
    private static boolean loadResourceClasses(Context cnt) {
        // A failed load leaves init false, so the next call tries again.
        if (!isInit()) {
            setErr(false);

            packageName = cnt.getPackageName();

            try {
                // Nested classes use "$" in their binary name, so this loads the string class of R
                // in the Context's package. If either class is missing, err is set.
                stringClass = Class.forName(packageName + ".R$string");
                rawClass = Class.forName(packageName + ".R$raw");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                setErr(true);
            }

            setInit(isErr() ? false : true);
        }

        return isErr();
    }

    public static boolean isInit() {
        return init;
    }

    public static void setInit(boolean init) {
        ResClass.init = init;
    }


}
