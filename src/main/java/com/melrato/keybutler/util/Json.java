/*
 * Thin wrappers around Gson that turn objects into JSON text, and JSON text back into typed
 * objects or raw JsonObject and JsonArray trees. Each call builds a fresh Gson with default
 * settings, so no configuration carries over between calls. Failures are logged and mapped to a
 * fallback value: an empty string for serialization and null for parsing. The exception is
 * toStringOnlyWithExpose, which lets exceptions reach the caller.
 */
package com.melrato.keybutler.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class Json
{

    private Json()
    {
    }


    /**
     * Change to JSON format of String
     * 
     * @param src
     * @return Success-JSON String , Failure-empty String
     */
    public static String toString(Object src)
    {
        String result = "";
        try
        {
            result = new GsonBuilder().create().toJson(src);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Change JSON string to the specific object with class
     * 
     * @param src
     * @param classOfT
     * @return null is failure
     */
    public static <T> T toObject(String src, Class<T> classOfT)
    {
        T result = null;
        try
        {
            result = new GsonBuilder().create().fromJson(src, classOfT);
        }
        catch(JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Change JSON string to the object of the given type
     * 
     * @param src
     * @param typeOfT
     * @return null is failure
     */
    public static <T> T toObject(String src, Type typeOfT)
    {
        T result = null;
        try
        {
            // A Type lets callers describe generic targets, such as a list of a model class, which
            // a Class object cannot express.
            result = new GsonBuilder().create().fromJson(src, typeOfT);
        }
        catch(JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Change JSON string to JsonObject
     * 
     * @param src
     * @return null is Failure
     */
    public static JsonObject toJsonObject(String src)
    {
        JsonObject jsonObj = null;
        try
        {
            JsonParser p = new JsonParser();
            // getAsJsonObject throws IllegalStateException when the top-level value is not an
            // object, and the broad catch turns that into null as well.
            jsonObj = p.parse(src).getAsJsonObject();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jsonObj;
    }


    /**
     * @param src
     * @return null is failure
     */
    public static JsonArray toJsonArray(String src)
    {
        JsonArray jsonArray = null;
        try
        {
            JsonParser p = new JsonParser();
            // A top-level value that is not an array throws in getAsJsonArray and is returned as
            // null, the same as malformed text.
            jsonArray = p.parse(src).getAsJsonArray();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return jsonArray;
    }


    /**
     * Returns the Json representation of the specified object only for target exposed Object.
     * 
     * @param src
     * @return
     */
    public static String toStringOnlyWithExpose(Object src)
    {
        // Only fields annotated with @Expose are written, so an object with no such fields
        // serializes as "{}".
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(src);
    }
}
