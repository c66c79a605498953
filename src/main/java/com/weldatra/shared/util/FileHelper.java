package com.weldatra.shared.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Clase de utilidad que implementa múltiples estrategias para guardar y leer archivos.
 */
public class FileHelper {
    private static final String SHARED_DIR_NAME = "SharedAppData";
    private static final String FALLBACK_DIR = "/sdcard/SharedAppData";

    private final Context context;
    private final String fileName;

    /**
     * Constructor
     * @param context Contexto de la aplicación
     * @param fileName Nombre del archivo a utilizar
     */
    public FileHelper(Context context, String fileName) {
        this.context = context.getApplicationContext();
        this.fileName = fileName;
    }

    /**
     * Guarda información en el archivo compartido probando múltiples métodos
     * @param content Contenido a guardar
     * @return true si se guardó exitosamente en al menos un método
     */
    public boolean writeSharedFile(String content) {
        // Intentar varios métodos en orden de preferencia, hasta el primero que funcione
        return tryWriteExternalStorage(content) || tryWriteDownloads(content) || tryWriteFallbackDir(content);
    }

    /**
     * Lee información del archivo compartido probando múltiples métodos
     * @return Contenido del archivo o cadena vacía si no se pudo leer
     */
    public String readSharedFile() {
        // Intentar varios métodos en orden de preferencia
        String content = tryReadExternalStorage();
        if (content != null) return content;

        content = tryReadDownloads();
        if (content != null) return content;

        content = tryReadFallbackDir();
        if (content != null) return content;

        return "";  // Devolver cadena vacía si todos los métodos fallan
    }

    // Método 1: Storage directo externo
    private boolean tryWriteExternalStorage(String content) {
        try {
            File sharedDir = new File(Environment.getExternalStorageDirectory(), SHARED_DIR_NAME);
            if (!sharedDir.exists()) {
                sharedDir.mkdirs();  // Crear el directorio SharedAppData si no existe
            }
            File sharedFile = new File(sharedDir, fileName);

            if (!sharedFile.exists()) {
                sharedFile.createNewFile();
            }

            try (FileWriter writer = new FileWriter(sharedFile)) {
                writer.write(content);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private String tryReadExternalStorage() {
        try {
            File sharedFile = new File(Environment.getExternalStorageDirectory(),
                    SHARED_DIR_NAME + "/" + fileName);

            if (!sharedFile.exists()) return null;

            return readFileContent(sharedFile);
        } catch (Exception e) {
            return null;
        }
    }

    // Método 2: Directorio de descargas
    private boolean tryWriteDownloads(String content) {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File sharedDir = new File(downloadsDir, SHARED_DIR_NAME);

            if (!sharedDir.exists()) {
                sharedDir.mkdirs();
            }

            File sharedFile = new File(sharedDir, fileName);

            if (!sharedFile.exists()) {
                sharedFile.createNewFile();
            }

            try (FileWriter writer = new FileWriter(sharedFile)) {
                writer.write(content);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private String tryReadDownloads() {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File sharedFile = new File(downloadsDir, SHARED_DIR_NAME + "/" + fileName);

            if (!sharedFile.exists()) return null;

            return readFileContent(sharedFile);
        } catch (Exception e) {
            return null;
        }
    }

    // Método 3: Ruta directa alternativa
    private boolean tryWriteFallbackDir(String content) {
        try {
            File sharedDir = new File(FALLBACK_DIR);

            if (!sharedDir.exists()) {
                sharedDir.mkdirs();
            }

            File sharedFile = new File(sharedDir, fileName);

            if (!sharedFile.exists()) {
                sharedFile.createNewFile();
            }

            try (FileWriter writer = new FileWriter(sharedFile)) {
                writer.write(content);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private String tryReadFallbackDir() {
        try {
            File sharedFile = new File(FALLBACK_DIR, fileName);

            if (!sharedFile.exists()) return null;

            return readFileContent(sharedFile);
        } catch (Exception e) {
            return null;
        }
    }

    // Método 4: Directorio de archivos de aplicación
    private boolean tryWriteAppFilesDir(String content) {
        try {
            File appDir = context.getExternalFilesDir(SHARED_DIR_NAME);

            if (appDir == null) return false;

            if (!appDir.exists()) {
                appDir.mkdirs();
            }

            File sharedFile = new File(appDir, fileName);

            if (!sharedFile.exists()) {
                sharedFile.createNewFile();
            }

            try (FileWriter writer = new FileWriter(sharedFile)) {
                writer.write(content);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private String tryReadAppFilesDir() {
        try {
            File appDir = context.getExternalFilesDir(SHARED_DIR_NAME);

            if (appDir == null) return null;

            File sharedFile = new File(appDir, fileName);

            if (!sharedFile.exists()) return null;

            return readFileContent(sharedFile);
        } catch (Exception e) {
            return null;
        }
    }

    // Método auxiliar para leer contenido de un archivo
    private String readFileContent(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                content.append(buffer, 0, read);
            }
        }
        return content.toString();
    }

    // Método para verificar todas las rutas posibles
    public String[] getAllPossiblePaths() {
        List<String> paths = new ArrayList<>();

        // Método 1: Storage directo externo
        paths.add(Environment.getExternalStorageDirectory() + "/" + SHARED_DIR_NAME + "/" + fileName);

        // Método 2: Directorio de descargas
        paths.add(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/" + SHARED_DIR_NAME + "/" + fileName);

        // Método 3: Ruta alternativa
        paths.add(FALLBACK_DIR + "/" + fileName);

        // Método 4: Directorio de archivos de aplicación
        paths.add(context.getExternalFilesDir(SHARED_DIR_NAME) + "/" + fileName);

        return paths.toArray(new String[0]);
    }

    // Verificar si el archivo existe en cualquiera de las ubicaciones
    public boolean fileExistsAnywhere() {
        for (String path : getAllPossiblePaths()) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
    // Eliminar el archivo de todas las ubicaciones
    public void deleteAllInstances() {
        for (String path : getAllPossiblePaths()) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
