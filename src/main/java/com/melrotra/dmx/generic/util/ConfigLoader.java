package com.melrotra.dmx.generic.util;

import com.melrotra.dmx.generic.common.MessageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Loads config group details from the .ini file.
 *
 */
public final class ConfigLoader {

    private static Logger logger = LogManager.getLogger(ConfigLoader.class);

    /* private static to hold singleton instance */
    private static ConfigLoader singleInstance = null;

    /* Placeholder for all group values in cfgPropertyFile. */
    private Map<String, Group> cfgMap = new LinkedHashMap<String, Group>();

    /* private constructor so that nobody can instantiate it. */
    private ConfigLoader() throws IOException, URISyntaxException {
    }

    /**
     * Always loads the config file on first use. Later calls return the existing instance whatever
     * the flag.
     */
    public static ConfigLoader getSingleInstance() throws IOException, URISyntaxException {
        return getSingleInstance(true);
    }
    
    /**
     * 
     * @return The single instance of this class
     * @throws IOException
     * @throws URISyntaxException
     */
    public static synchronized ConfigLoader getSingleInstance(boolean loadJdbcIniFile)
            throws IOException, URISyntaxException {
        // Only the first call decides whether the file is read. A later call with true does not
        // load it if an earlier call passed false. Synchronization keeps two threads from creating
        // two instances.
        if (null == singleInstance) {
            singleInstance = new ConfigLoader();

			//The configuration values are loaded only when requested
			if (loadJdbcIniFile) {
				singleInstance.loadConfigFileValues();
			}
        }
        return singleInstance;
    }

    /* Override the default clone method so that singleton cant be cloned */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * 
     * @return Get map with group as Key and group value as Value.
     */
    Map<String, Group> getConfigGroups() {
        return cfgMap;
    }

    /**
     * 
     * @param dbName
     *            Name of the group for which group object needs to be returned.
     * @return Group Object for the supplied groupName.
     */
    public Group getConfigGroup(String dbName) {
        // Group names are stored trimmed and lower-cased, so the lookup only matches a lower-case
        // name. An unknown name gives null.
        if (cfgMap.containsKey(dbName)) {
            return cfgMap.get(dbName);
        }
        return null;
    }

    /**
     * 
     * @param groupName
     * @param key
     * @return The value from the config group.
     */
    public String getConfigGroupValue(String groupName, String key) {
        // Null when either the group or the key is absent. Keys are stored lower-cased.
        String value = null;
        Group dbGroup = getConfigGroup(groupName);
        if (dbGroup != null) {
            value = dbGroup.getValue(key);
        }
        return value;
    }

    /**
     * 
     * @return Array containing the group names found from the config file.
     */
    public String[] getkeys() {
        // Order follows cfgMap's insertion order, which comes from iterating the HashMap built by
        // loadGroupDetails, not the file order.
        Set<String> set = cfgMap.keySet();
        List<String> list = new ArrayList<String>(set);
        return list.toArray(new String[list.size()]);
    }

    /**
     * 
     * @param reader
     *            object for reading the file
     * @return Map having group as key and group details object as Value.
     * @throws IOException
     *             if any exception happens while accessing vale from the reader
     *             object
     */
    private Map<String, Group> loadGroupDetails(Reader reader) throws IOException {

        Map<String, Group> groups = new HashMap<String, Group>();
        if (reader != null) {
            BufferedReader bufferedReader = new BufferedReader(reader);
            String input;
            // Pairs read before the first [group] header go into this Group, which is never put in
            // the map, so they are dropped.
            Group currGroup = new Group();
            while ((input = bufferedReader.readLine()) != null) {
                input = input.trim();
                int inputLength = input.length();
                if (inputLength > 0) {
                    char beginChar = input.charAt(0);
                    char endChar = input.charAt(inputLength - 1);
                    // A header replaces any earlier group of the same name, so a repeated section
                    // keeps only its later pairs.
                    if (beginChar == '[' && endChar == ']') {
                        currGroup = new Group();
                        String key = input.substring(1, inputLength - 1);
                        key = key.trim().toLowerCase();
                        groups.put(key, currGroup);
                    }
                }

                // The limit of 2 splits on the first '=' only, so values may contain '='. For
                // example, "url=a?b=c" gives key "url" and value "a?b=c".
                String[] pair = input.split("=", 2);
                // A line with no '=' is stored as a key with an empty value.
                if (pair.length == 1) {
                    String newKey = pair[0].toLowerCase().trim().replace("'", "");
                    newKey = newKey.replace("\"", "");
                    currGroup.addPair(newKey, "");
                }
                if (pair.length == 2) {
                    // Every single and double quote is removed, not just surrounding ones. Keys
                    // are lower-cased, but values keep their case.
                    String newKey = pair[0].toLowerCase().trim().replace("'", "");
                    newKey = newKey.replace("\"", "");
                    String newVal = pair[1].trim().replace("'", "");
                    newVal = newVal.replace("\"", "");

                    currGroup.addPair(newKey, newVal);
                }
            }
        }
        logger.debug("groups =" + groups);
        return groups;
    }

    /**
     * 
     * @throws IOException
     * @throws URISyntaxException
     * 
     * Load the configuration details from the property file. The details are
     * stored in an internal map for later retrieval using get methods.
     */
    private void loadConfigFileValues() throws IOException, URISyntaxException {

        // Read the config file located through the environment.
        try (FileReader fileReader = getFileReaderfromEnvironment();) {
            logger.debug("fileReader =" + fileReader);
            loadConfigFileValues(fileReader);
        }
    }

    /**
     * Load the configuration details from a given reader. The details are
     * stored in an internal map for later retrieval using get methods.
     * 
     * @param reader
     * @throws IOException
     * @throws URISyntaxException
     */
    public void loadConfigFileValues(Reader reader) throws IOException, URISyntaxException {
        // Merges into the existing map. A group name already present is replaced as a whole, not
        // merged pair by pair.
        cfgMap.putAll(loadGroupDetails(reader));
    }

    private FileReader getFileReaderfromEnvironment() throws IOException, FileNotFoundException {
        Map<String, String> env = System.getenv();

        logger.debug("env =" + env);

        String hadoopArchivalDir = System.getenv("DMX_HADOOP_CLUSTER_ARCHIVAL_DIR");
        logger.debug("hadoopArchivalDir=" + hadoopArchivalDir);

        String iniFilePath = null;
        String iniFilePathFromEnv = System.getenv("DMX_JDBC_INI_FILE");
        logger.debug("iniFilePathFromEnv=" + iniFilePathFromEnv);

        // Resolution order: a same-named file in <archival dir>/.jdbc first, then the
        // DMX_JDBC_INI_FILE path itself.
        if (hadoopArchivalDir != null && !hadoopArchivalDir.isEmpty()) {

            iniFilePath = hadoopArchivalDir + "/" + ".jdbc";
            logger.debug("iniFilePath (packagedIniDir)=" + iniFilePath);

            File packagedIniFolder = new File(iniFilePath);
            if (packagedIniFolder.exists() && iniFilePathFromEnv != null && !iniFilePathFromEnv.isEmpty()) {
                File[] listOfFiles = packagedIniFolder.listFiles();
                // Backslashes become '/' so getName finds the base name on any platform. For
                // example, "C:\cfg\jdbc.ini" gives "jdbc.ini".
                iniFilePathFromEnv = iniFilePathFromEnv.replace("\\", "/");
                File iniFileFromEnv = new File(iniFilePathFromEnv);
                String fileNameInList = null;
                String iniFileBaseName = iniFileFromEnv.getName();
                logger.debug("iniFileBaseName=" + iniFileBaseName);

                // Look for a non-jar file in the packaged folder with the same name as the configured ini file
                if (listOfFiles != null && !iniFileBaseName.isEmpty()) {
                    for (File singleFile : listOfFiles) {
                        if (singleFile.isFile()) {
                            fileNameInList = singleFile.getName();
                            // Only ".jar" and ".JAR" are skipped. Mixed case such as ".Jar" is
                            // compared by name like any other file.
                            if (!fileNameInList.endsWith(".jar") && !fileNameInList.endsWith(".jar".toUpperCase())) {
                                if (fileNameInList.equals(iniFileBaseName)) {
                                    logger.debug("DMX_JDBC_INI_FILE fileNameInList=" + fileNameInList);
                                    break;
                                }
                                logger.debug("Neither Jar nor DMX_JDBC_INI_FILE fileNameInList=" + fileNameInList);
                                // Reset after each non-match so fileNameInList is non-null after
                                // the loop only when the break fired on an exact name match.
                                fileNameInList = null;
                            } else {
                                logger.debug("Jar fileNameInList=" + fileNameInList);
                                fileNameInList = null;
                            }
                        }
                    }
                }

                if (fileNameInList != null) {
                    iniFilePath = iniFilePath + "/" + fileNameInList;
                    logger.debug("iniFilePath= (from cache)" + iniFilePath);
                } else {
                    iniFilePath = null;
                }
            } else {
                iniFilePath = null;
            }
        }

        if (iniFilePath == null) {
            /*
             * Fall back to the iniFile environment variable if the
             * DMX_HADOOP_CLUSTER_ARCHIVAL_DIR doesn't exist or it does not have the
             * config file
             */
            iniFilePath = iniFilePathFromEnv;
            logger.debug("iniFilePath (from environment) =" + iniFilePath);
        }

        // Reached only when DMX_JDBC_INI_FILE is unset and no packaged copy was found.
        if (iniFilePath == null) {
            String newMessage = MessageFormat.format(
                    MessageLoader.getSingleInstance().getMessage("SSJDBC-121"),
                    "DMX_JDBC_INI_FILE");
            throw new IOException(newMessage);
        }
        File iniFile = new File(iniFilePath);
        logger.debug("iniFile exits =" + iniFile.exists());
        if (!iniFile.exists()) {
            String newMessage = MessageFormat.format(
                    MessageLoader.getSingleInstance().getMessage("SSJDBC-122"),
                    "jdbc-config.ini");
            throw new IOException(newMessage);
        }

		// FileReader decodes with the platform default charset.
		return new FileReader(iniFilePath);
    }

    private FileReader getFileReader() throws URISyntaxException, FileNotFoundException {
        URL cfgURL = ConfigLoader.class.getProtectionDomain().getCodeSource().getLocation();
        String jarPath = cfgURL.toURI().getPath();

        logger.debug("jarpath =" + jarPath);

        File jarFile = new File(jarPath);
        String configPath = jarFile.getParent() + File.separator + "jdbc-config.ini";

        if (jarFile.exists() == false) {
            return null; // If the jar file doesn't exist, return null
        } else {
            logger.debug("configPath =" + configPath);
            return new FileReader(configPath);
        }
    }
}
