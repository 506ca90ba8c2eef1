/*
 * Loads key/value settings from config.properties, read relative to the working directory, into
 * one static map. getInstance builds the single instance once, and getConfig_data hands out that
 * live map, which stays empty until getInstance has run.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads the settings from config.properties in the working directory, once, on the first
 * getInstance().
 */
public class LoadConfig {
    private static LoadConfig instance = null;
    private static HashMap<String, String> config_data = new HashMap<String, String>();

    private LoadConfig() {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream("config.properties")) {
            prop.load(in);
        } catch (IOException e) {
            // A missing file is only printed here, so the map stays empty and lookups give null.
            e.printStackTrace();
        }
        for (String key : prop.stringPropertyNames()) {
            config_data.put(key, prop.getProperty(key));
        }
    }

    public static LoadConfig getInstance() {
        if (instance == null) {
            instance = new LoadConfig();
        }
        return instance;
    }

    public static HashMap<String, String> getConfig_data() {
        return config_data;
    }
}
