/*
 * Reads and writes whole files as bytes, UTF-8 text or Java-serialized objects. The tryWrite
 * methods wrap the private writers and turn an IOException into false. The read methods and
 * writeBytesToPath pass the IOException on. Each method opens and closes its own stream, so no
 * state is kept between calls.
 */
package com.lanviza.views;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

public class FileUtils {

    /**
     * Decodes as UTF-8; invalid byte sequences become replacement characters instead of errors.
     */
    public static String readText(File file) throws IOException {

        byte[] bytes = readBytes(file);
        String text = new String(bytes, "UTF-8");

        return text;

    }

    /**
     * The buffer is sized from file.length(), taken before the file is opened. Reading stops at
     * end of stream or when the buffer is full. A file that grows in the meantime is cut at the
     * first length, and one that shrinks leaves trailing zero bytes. A missing file reports length
     * 0, and FileInputStream then throws FileNotFoundException.
     */
    public static byte[] readBytes(File file) throws IOException {

        long length = file.length();

        FileInputStream fileInputStream = new FileInputStream(file);

        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        try {
            while (offset < bytes.length && (numRead = fileInputStream.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += numRead;
            }
        } finally {
            fileInputStream.close();
        }

        return bytes;

    }

    public static String readTextFile(String path) throws IOException {

        File file = new File(path);

        return readText(file);

    }

    /**
     * Closing the file stream in finally releases the file even when deserialization throws. The
     * stored object's class must be loadable, or ClassNotFoundException is raised.
     */
    public static Object readObject(String path) throws IOException, ClassNotFoundException {

        FileInputStream fileInputStream = new FileInputStream(path);
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            Object object = objectInputStream.readObject();
            return object;
        } finally {
            fileInputStream.close();
        }

    }

    public static void writeBytesToPath(String path, byte[] data) throws IOException {
        File file = new File(path);
        writeBytes(file, data);
    }

    /**
     * Creates the file, or empties an existing one, before writing.
     */
    private static void writeBytes(File file, byte[] data) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(data);
            fileOutputStream.flush();
        } finally {
            fileOutputStream.close();
        }
    }

    public static boolean tryWriteBytes(File file, byte[] data) {

        try {
            writeBytes(file, data);
            return true;
        } catch (IOException e) {
            return false;
        }

    }

    public static boolean tryWriteText(File file, String text) {

        try {
            writeText(file, text);
            return true;
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * OutputStreamWriter uses the platform default charset. Closing the BufferedWriter flushes its
     * buffered text to the file before the finally block closes the underlying stream; without
     * that close, buffered text would not reach the file.
     */
    private static void writeText(File file, String text) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(text);
            bufferedWriter.close();
            outputStreamWriter.close();
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Every key and value reachable from the map must be Serializable. Otherwise writeObject
     * throws NotSerializableException, an IOException that tryWriteObject turns into false.
     */
    private static void writeObject(File file, Map map) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(map);
            objectOutputStream.flush();
            objectOutputStream.close();
        } finally {
            fileOutputStream.close();
        }
    }

    public static boolean tryWriteObject(File file, Map map) {

        try {
            writeObject(file, map);
            return true;
        } catch (IOException e) {
            return false;
        }

    }

}
