/*
 * Wraps a Properties object of replication settings and derives from it the names, paths,
 * environment and config files that a replication request needs to run the DMX job. A request name
 * built from model, version, distribution, request and server label is the root of most derived
 * values: the working directory, the jdbc ini file, the repository store file, staging prefixes
 * and repository aliases. getEnvironmentVariablesForDMX gathers these into the environment for the
 * job process. generateJdbcIniFile writes a [snowflake] section from configured defaults plus
 * staging settings. Secret values are registered with a RepositoryManagerHelper under aliases,
 * tracked in a shared set so each is added once and can be removed later with
 * removeAllRepoAliases.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.connector.util.RepositoryManagerHelper;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;
import com.melrotra.dmx.generic.util.ConfigLoader;
import com.melrotra.dmx.generic.util.Group;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudReplicationProperties {
    private static final Logger logger = LogManager.getLogger(CloudReplicationProperties.class);
    
    // environment variable name that used to store Connect ISV data
    private static final String CONNECT_ISV_ENV_NAME = "CONNECT_LISV_INT";
    // environment variable name that used to store Dmexpress repository path 
    private static final String DMX_REPO_STORE_ENV = "DMX_SAPS_SUE_OPER_PHAT";
    private RepositoryManagerHelper repoManager = new RepositoryManagerHelper();
    /**
     * Aliases that the repository manager has confirmed with exit code 0; addRepositoryAlias
     * consults it to skip repeats and removeAllRepoAliases walks it for cleanup.
     */
    private Set<String> repoAliasesAdded = new HashSet<>();
    
    /**
     * Holds both String settings, read with getProperty, and typed objects such as the staging,
     * request and mode enums and the debug Boolean, read with get because getProperty returns null
     * for values that are not Strings.
     */
    private Properties cloudParameters = null;
    
    /**
     * Cached by getJdbcIniFileForReplication on first call; setParameters clears neither this nor
     * workingDirectory, so later parameter changes do not move these paths.
     */
    private String jdbcIniFilePath = null;
    
    /**
     * Built lazily by getWorkingDirectory unless set beforehand through setWorkingDirectory.
     */
    private String workingDirectory = null;

    public CloudReplicationProperties(Properties parameters) {
        this.cloudParameters = parameters;
    }

    public Properties getParameters() {
        return cloudParameters;
    }

    public void setParameters(Properties parameters) {
        this.cloudParameters = parameters;
    }

    public String getModelName() {
        return cloudParameters.getProperty("connect.cdc.model.name");
    }
    
    public String getModelVerion() {
        return cloudParameters.getProperty("connect.cdc.model.version");
    }
    
    public String getModelDistributionName() {
        return cloudParameters.getProperty("connect.cdc.distribution.name");
    }
    
    public String getModelDistributionRequestName() {
        return cloudParameters.getProperty("connect.cdc.request.name");
    }

    public String getConnectCDCTargetServerLabel() {
        return cloudParameters.getProperty("connect.cdc.target.server.label");
    }
    
    public String getTargetConnectionJdbcURL() {
        return cloudParameters.getProperty("dmx.connector.datasource.name");
    }
    
    public String getTargetConnectionUserName() {
        return cloudParameters.getProperty("dmx.connector.username");
    }

    public String getTargetConnectionPassword() {
        return cloudParameters.getProperty("dmx.connector.password");
    }
    
    /**
     * Returns 0 when the setting is missing or not a valid long; a bad value such as "10k" is
     * logged as a warning instead of thrown.
     */
    public long getApplyBatchSize() {
        long applyBatchSize = 0;
        try {
            String sApplyBatchSize  = cloudParameters.getProperty("connect.etl.cloud.apply.batch.size");
            if (sApplyBatchSize != null) {
                applyBatchSize = Long.parseLong(sApplyBatchSize);
            }
        } catch (NumberFormatException e) {
            logger.warn(e.getMessage());
        }
        return applyBatchSize;
    }
    
    /**
     * Same parsing rules as getApplyBatchSize: a missing or unparsable value gives 0.
     */
    public long getApplyBatchDuration() {
        long applyBatchDuration = 0;
        try {
            String sApplyBatchDuration  = cloudParameters.getProperty("connect.etl.cloud.apply.batch.duration");
            if (sApplyBatchDuration != null) {
                applyBatchDuration = Long.parseLong(sApplyBatchDuration);
            }
        } catch (NumberFormatException e) {
            logger.warn(e.getMessage());
        }
        return applyBatchDuration;
    }
    
    /**
     * The enum is stored as an object, so a plain String under this key would make the cast throw
     * ClassCastException; a missing key returns null.
     */
    CloudReplicationRequestType getReplicationRequestType() {
        return (CloudReplicationRequestType) cloudParameters.get("connect.cdc.replication.request.type");
    }
    
    CDCReplicationTransactionErrorMode getReplicationRequestErrorMode() {
        return (CDCReplicationTransactionErrorMode) cloudParameters.get("connect.cdc.replication.request.transaction.error.mode");
    }    
    
    public RepositoryManagerHelper getRepoManager() {
        return repoManager;
    }

    public void setRepoManager(RepositoryManagerHelper repoManager) {
        this.repoManager = repoManager;
    }

    public Set<String> getRepoAliasesAdded() {
        return repoAliasesAdded;
    }

    /**
     * Replacing the set changes which aliases addRepositoryAlias treats as present and which
     * removeAllRepoAliases cleans up.
     */
    public void setRepoAliasesAdded(Set<String> repoAliasesAdded) {
        this.repoAliasesAdded = repoAliasesAdded;
    }    

    CDCCopyRequestApplyMode getCopyRequestApplyMode() {
        return (CDCCopyRequestApplyMode) cloudParameters.get("connect.cdc.copy.request.apply.mode");
    }
    
    CloudStorageStagingType getStorageStagingType() {
        // Azure is the result when the key is absent.
        CloudStorageStagingType stagingType = CloudStorageStagingType.CLOUD_STAGING_TYPE_WINDOWS_AZURE;
        Object storageType = cloudParameters.get("connect.etl.cloud.storage.staging.type");
        if (storageType != null) {
            stagingType = (CloudStorageStagingType)storageType;
        }
       
        return stagingType;
    }
    
    /**
     * Builds the name right to left: each present, non-empty part is prefixed, with an underscore
     * only when something already follows it. With model M, version 2, distribution D, request R
     * and label L the result is M_2_D_R_L; with only request R and label L it is R_L; with nothing
     * set it is the empty string.
     */
    String getFullyQualifiedRequestName() {
        String modelName = getModelName();
        String modelVersion = getModelVerion();
        String modelDistributionName = getModelDistributionName();
        String modelDistributionRequestName = getModelDistributionRequestName();
        String serverLabel = getConnectCDCTargetServerLabel();
        
        String fullyQualifedRequestname = "";
        String nameSeparator = "";
        if ((serverLabel != null) && (!serverLabel.isEmpty())) {
            fullyQualifedRequestname = serverLabel;
            nameSeparator = "_";
        }
        if ((modelDistributionRequestName != null) && (!modelDistributionRequestName.isEmpty())) {
            fullyQualifedRequestname = modelDistributionRequestName + nameSeparator + fullyQualifedRequestname;
            nameSeparator = "_";
        }
        if ((modelDistributionName != null) && (!modelDistributionName.isEmpty())) {
            fullyQualifedRequestname = modelDistributionName + nameSeparator + fullyQualifedRequestname;
            nameSeparator = "_";
        }
        if ((modelVersion != null) && (!modelVersion.isEmpty())) {
            fullyQualifedRequestname = modelVersion + nameSeparator + fullyQualifedRequestname;
            nameSeparator = "_";
        }
        if ((modelName != null) && (!modelName.isEmpty())) {
            fullyQualifedRequestname = modelName + nameSeparator + fullyQualifedRequestname;
        }
        return fullyQualifedRequestname;
    }
    
    String getWorkingDirectory() {

        if (workingDirectory == null) {
            // Computed once from the base directory and request name, with a trailing slash so
            // callers can append file names directly; for base /tmp and request M_2_D_R_L it is
            // /tmp/M_2_D_R_L/, and with an empty request name it is just /tmp/.
            workingDirectory = String.format("%s/", Paths.get(getBaseWorkingDirectory(), getFullyQualifiedRequestName()));
        }
        return workingDirectory;
    }
    
    void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }
    
    protected String getBaseWorkingDirectory() {
        String baseWorkignDirectory = cloudParameters.getProperty("connect.cdc.working.dir");
        // fall back to the system temporary directory
        if (baseWorkignDirectory == null || baseWorkignDirectory.isEmpty()) {
            baseWorkignDirectory = System.getProperty("java.io.tmpdir");
        }
        // Passing the value through Paths drops a trailing separator, so "/data/work/" becomes
        // "/data/work" before getWorkingDirectory adds its own slash.
        return Paths.get(baseWorkignDirectory).toString();
    }
    
    String getUniqueRandomStringForModelRequest() {
        // When a request name exists it is joined in front with an underscore, so the prefix
        // carries the request name followed by the random part.
        String uniqueRandomString = JdbcHiveMetaStoreIOChannelHelper.getUniqueRandomString();
        String request = getFullyQualifiedRequestName();
        if (request != null && !request.isEmpty()) {
            uniqueRandomString = request + "_" + uniqueRandomString;
        }
        return uniqueRandomString;
    }
    
    /**
     * Get the staging directory for RInSight applies<br/>
     * This directory holds the data text files uploaded to the staging storage server (AWS/Azure/...)
     * and used for staging tables creation
     * @return location to hold the data for staging tables creation
     */
    String getStagingWorkDirectory() {
        // Empty string when no staging type is set; null is possible only in the Snowflake case
        // when its staging path is missing, since removeTrailingChar passes null through.
        String workDirectory = "";
        Object storageType = cloudParameters.get("connect.etl.cloud.storage.staging.type");
        if (storageType != null) {
            CloudStorageStagingType stagingType = (CloudStorageStagingType)storageType;
            switch (stagingType) {
            case CLOUD_STAGING_TYPE_AWS:
                    workDirectory = cloudParameters.getProperty("connect.etl.aws.bucket.url", "s3://");
                    workDirectory = removeTrailingChar(workDirectory, '/');
                break;
            case CLOUD_STAGING_TYPE_GOOGLE_STORAGE:
                    workDirectory = cloudParameters.getProperty("connect.etl.google.storage.bucket.url", "gs://");
                    workDirectory = removeTrailingChar(workDirectory, '/');
                    break;                
            case CLOUD_STAGING_TYPE_WINDOWS_AZURE:
                    workDirectory = cloudParameters.getProperty("connect.etl.azure.blob", "wasb://");
                    workDirectory = removeTrailingChar(workDirectory, '/');
                    break;
            case CLOUD_STAGING_TYPE_SNOWFLAKE_STORAGE:
                    workDirectory = cloudParameters.getProperty("connect.etl.snowflake.staging.path");
                    if(workDirectory != null) {
                        // The Snowflake path is local, so it is made absolute against the process
                        // working directory and only trailing backslashes are removed.
                        File stgPath = new File(workDirectory);
                        workDirectory = stgPath.getAbsolutePath();
                    }
                    workDirectory = removeTrailingChar(workDirectory, '\\');
                    break;  
            default:
                break;               
            }
        }
        
        return workDirectory;
    }

    /**
     * this method returns the repository store file path
     * it must be unique for each REQUEST
     * @return the repository store file path inside the working directory
     */
    String getRepositoryStorePath() {
        // Joins the cached working directory with the server label, e.g.
        // /tmp/M_2_D_R_L/L_repo.dat; the request name in the directory keeps each request's store
        // in its own folder.
        String workingDirectory = getWorkingDirectory();
        return workingDirectory + getConnectCDCTargetServerLabel() + "_repo.dat";
    }   
    
    public void deleteRepoFile() {
        // Any failure is logged inside deleteFile; the message list passed here is discarded.
        deleteFile(getRepositoryStorePath(), new ArrayList<>());
    }

    /**
     * get the user environmet variables for DMX invokation
     * @return map of environment variable names to values
     */
    Map<String, String> getEnvironmentVariablesForDMX() {
        // Only entries to set for the job are returned; the process environment is read just to
        // extend its path variables.
        Map<String, String> envVarForDMXProcess = new HashMap<>();
        if (cloudParameters != null) {
            final String javaHome = cloudParameters.getProperty("connect.etl.java.home");
            if (javaHome != null && !javaHome.isEmpty()) {
                envVarForDMXProcess.put("JAVA_HOME", javaHome);
            }
            
            final String dmxInstallPath = cloudParameters.getProperty("connect.etl.install.path");
            if (dmxInstallPath != null && !dmxInstallPath.isEmpty()) {
                Map<String, String> sysEnvVars = System.getenv();
                
                // Windows may spell the search path Path or PATH, so Path is read first and PATH
                // used if it is empty; the install directory is prepended so its executable is
                // found first.
                boolean isWindowsSystem = (System.getProperty("os.name").contains("Windows"));
                if (isWindowsSystem) {
                    envVarForDMXProcess.put("DMEXPRESS_EXE", dmxInstallPath + File.separator + "DMExpress.exe");
                    final String PathEnvName = "Path";
                    String pathEnv = sysEnvVars.get(PathEnvName);
                    if ((pathEnv == null) || (pathEnv.isEmpty())) {
                        pathEnv = sysEnvVars.get("PATH");
                    }
                    envVarForDMXProcess.put(PathEnvName, dmxInstallPath + System.getProperty("path.separator") + pathEnv);                    
                } else {
                    // On other systems the executable is under bin, and bin and lib are prepended
                    // to PATH and LD_LIBRARY_PATH with the platform path separator.
                    envVarForDMXProcess.put("DMEXPRESS_EXE", dmxInstallPath + "/bin/dmexpress");
                    String pathEnv = sysEnvVars.get("PATH");
                    envVarForDMXProcess.put("PATH", dmxInstallPath + "/bin" + System.getProperty("path.separator") + pathEnv);
                    envVarForDMXProcess.put("LD_LIBRARY_PATH", dmxInstallPath + "/lib" + System.getProperty("path.separator") + sysEnvVars.get("LD_LIBRARY_PATH"));
                }               
            }   

            Object storageType = cloudParameters.get("connect.etl.cloud.storage.staging.type");
            // When no staging type is set, the proxy variable is left out entirely.
            if (storageType != null) {
                CloudStorageStagingType stagingType = (CloudStorageStagingType)storageType;
                if (stagingType != CloudStorageStagingType.CLOUD_STAGING_TYPE_GOOGLE_STORAGE) {
                    // unset DMX_HDFS_PROXY_IPC_SERVER_PATH with /dev/null, so HDFS connector will not use it
                    envVarForDMXProcess.put("DMX_HDFS_PROXY_IPC_SERVER_PATH", "/dev/null");
                }
            }
            
            String isv = cloudParameters.getProperty("connect.etl.isv.data");
            if (isv != null && !isv.isEmpty()) {
                envVarForDMXProcess.put(CONNECT_ISV_ENV_NAME, isv);
            }
            
            // Both paths come from the cached working directory, so the job sees the same ini file
            // and repository store that this class computes for the request; this call also fixes
            // those cached values.
            envVarForDMXProcess.put("DMX_JDBC_INI_FILE", getJdbcIniFileForReplication());
            envVarForDMXProcess.put(DMX_REPO_STORE_ENV, getRepositoryStorePath());
        }

        return envVarForDMXProcess;
    }
    
    /**
     * get the jdbc ini file to be used for the replication request processing
     * @return the jdbc ini file path inside the working directory
     */
    String getJdbcIniFileForReplication() {
        // For working directory /tmp/M_2_D_R_L/ this is /tmp/M_2_D_R_L/M_2_D_R_L_jdbc.ini.
        if (jdbcIniFilePath == null) {
            jdbcIniFilePath = getWorkingDirectory() + getFullyQualifiedRequestName() + "_jdbc.ini";
        }
        return jdbcIniFilePath;
    }
    
    /**
     * create a jdbc ini file to be used for replication
     * @param jdbcIniFile
     * @return
     */
    String generateJdbcIniFile(String jdbcIniFile) {
        ConfigLoader configLoader = null;
        try {
            final String configGroup = "snowflake";
            configLoader = ConfigLoader.getSingleInstance();
            Properties prop = new Properties();
                
            // Defaults from the snowflake config group go in first, skipping empty values; any
            // value set afterwards from cloudParameters under the same key replaces them.
            Group snowflakeGrp = configLoader.getConfigGroup(configGroup);
            if (snowflakeGrp != null) {
                String keys[] = snowflakeGrp.getKeys();
                for (String key : keys) {
                    final String value = snowflakeGrp.getValue(key);
                    if (value != null && !value.isEmpty()) {
                        prop.setProperty(key, value);
                    }
                }
            }
            addProperty(cloudParameters, "connect.etl.staging.schema", prop, "WORKTABLESCHEMA");
            addProperty(cloudParameters, "connect.etl.storage.integration", prop, "STORAGEINTEGRATION");
            // Staging settings are added after the common schema and integration keys; each case
            // writes its bucket or path under WORKTABLEDIRECTORY.
            Object storageType = cloudParameters.get("connect.etl.cloud.storage.staging.type");
            if (storageType != null) {
                CloudStorageStagingType stagingType = (CloudStorageStagingType)storageType;
                switch (stagingType) {
                case CLOUD_STAGING_TYPE_AWS:
                        addProperty(cloudParameters, "connect.etl.aws.access.key", prop, "AWSACCESSKEYID");
                        // Secrets are not written as values: addSecretProperty stores the value
                        // with the repository manager and writes only the alias name into the
                        // file.
                        addSecretProperty(cloudParameters, "connect.etl.aws.secret.key", prop, "AWSACCESSKEY_REPO", "AWSKEY");
                        addProperty(cloudParameters, "connect.etl.aws.aim.role", prop, "IAMROLE");
                        addProperty(cloudParameters, "connect.etl.aws.session.token", prop, "AWSTOKEN");
                        addProperty(cloudParameters, "connect.etl.aws.bucket.url", prop, "WORKTABLEDIRECTORY");
                        addProperty(cloudParameters, "connect.etl.aws.bucket.encryption", prop, "WORKTABLEENCRYPTION");                    
                    break;
                case CLOUD_STAGING_TYPE_GOOGLE_STORAGE:
                        addProperty(cloudParameters, "connect.etl.google.storage.service.account", prop, "GSSERVICEKEYPATH");
                        addProperty(cloudParameters, "connect.etl.google.storage.bucket.url", prop, "WORKTABLEDIRECTORY");
                        break;
                case CLOUD_STAGING_TYPE_WINDOWS_AZURE:
                        addSecretProperty(cloudParameters, "connect.etl.azure.shared.key", prop, "AZURESTORAGEACCESSKEY_REPO", "AzureStoraceAccess");
                        addSecretProperty(cloudParameters, "connect.etl.azure.sas", prop, "AZURESTORAGESASTOKEN_REPO", "AzureAccessToken");
                        addProperty(cloudParameters, "connect.etl.azure.blob", prop, "WORKTABLEDIRECTORY");                
                        break;
                case CLOUD_STAGING_TYPE_SNOWFLAKE_STORAGE:
                        // Snowflake staging loads through PUT from a local path rather than from
                        // an external bucket.
                        prop.setProperty("LOADVIAPUT", "y");
                        addProperty(cloudParameters, "connect.etl.snowflake.staging.path", prop, "WORKTABLEDIRECTORY");                    
                        break;      
                default:
                    break;              
                }
            } else {
                // by default, load via PUT from the Snowflake staging path
                prop.setProperty("LOADVIAPUT", "y");
                addProperty(cloudParameters, "connect.etl.snowflake.staging.path", prop, "WORKTABLEDIRECTORY");
            }    

            // The file holds one [snowflake] section of key=value lines and overwrites any
            // existing file; Properties keySet order is hash order, not the order keys were added.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(jdbcIniFile))) {
                writer.append(String.format("[%s]", configGroup));
                writer.newLine();
                for (Object keyObj : prop.keySet()) {
                    String key = (String)keyObj;
                    writer.append(String.format("%s=%s", key, prop.getProperty(key)));
                    writer.newLine();
                }
                writer.flush();
            }
        } catch (URISyntaxException | IOException e) {
            // On an I/O or URI error only a log line is written; the method still returns the
            // given path.
            logger.error("Error creating jdbc ini file");
        }
        return jdbcIniFile;
    }
    
    /**
     * Copies one setting under a new key, skipping missing or empty values so any default already
     * in toProp stays.
     */
    private void addProperty(Properties fromProp, String fromPropName, Properties toProp, String toPropName) {
        String propValue = fromProp.getProperty(fromPropName);
        if ((propValue != null) && (!propValue.isEmpty())) {
            toProp.setProperty(toPropName, propValue);
        }
    }
    
    private void addSecretProperty(Properties fromProp, String fromPropName, Properties toProp, String toPropName, String context) {
        String propValue = fromProp.getProperty(fromPropName);
        if ((propValue != null) && (!propValue.isEmpty())) {
            // The alias joins a fixed prefix, the request name and the context, e.g.
            // CONNECT_CDC_ALIAS_M_2_D_R_L_AWSKEY, so each request has its own set of aliases.
            final String repoAlias = "CONNECT_CDC_ALIAS_" + getFullyQualifiedRequestName() + "_" + context;
            addRepositoryAlias(repoAlias, propValue);
            toProp.setProperty(toPropName, repoAlias);
        }          
    }
    
    /**
     * return the replication staging table prefix<br/>
     * based on random string that is based on model+request names 
     */
    String getNewStagingPrefix() {
        // Each call draws a new random part, so callers must keep the returned prefix to refer to
        // the same staging tables again.
        return getUniqueRandomStringForModelRequest();
    }
    
    String getReplicationStagingFileLocation(String tableName) {
        String stagingFilePath = "";
        String stagingWorkingDirectory = getStagingWorkDirectory();
        
        if ((stagingWorkingDirectory != null) && (!stagingWorkingDirectory.isEmpty())) {
            stagingFilePath = String.format("%s/${STAGING_TABLE_PREFIX}_%s", stagingWorkingDirectory, tableName);
        } else {
            stagingFilePath = String.format("${STAGING_TABLE_PREFIX}_%s", tableName);
        }
        
        return stagingFilePath;
    }
    
    String getReplicationStagingFileLocation(String tableName, String staginPrefix) {
        String stagingFilePath = "";
        String staginWorkingDirectory = getStagingWorkDirectory();
        if ((staginWorkingDirectory != null) && (!staginWorkingDirectory.isEmpty())) {
            stagingFilePath = String.format("%s/%s_%s", staginWorkingDirectory, staginPrefix, tableName);
        } else {
            stagingFilePath = String.format("%s_%s", staginPrefix, tableName);
        }
        
        return stagingFilePath;
    }    
    
    String getEtlFieldDelimiter(String defaultDelimiter) {
        // The caller's default is returned only when the key is absent; an empty value set in the
        // parameters is returned as is, and the same holds for the getters below.
        return cloudParameters.getProperty("connect.etl.field.delimiter", defaultDelimiter);
    }
    
    String getEtlFieldEnclosedBy(String defaultEnclosedBy) {
        return cloudParameters.getProperty("connect.etl.enclosedby", defaultEnclosedBy);
    }
    
    String getEtlRecordType(String defaultRecordType) {
        return cloudParameters.getProperty("connect.etl.record.type", defaultRecordType);
    }

    String getEtlRecordLength(String defaultRecordLength) {
        return cloudParameters.getProperty("connect.etl.record.length", defaultRecordLength);
    }

    String getEtlCharacterEncoding(String defaultCharacterEncoding) {
        return cloudParameters.getProperty("connect.etl.character.encoding", defaultCharacterEncoding);
    }
    
    /**
    * delete the input file
    * @param filePath
    * @param messages
    * @return the connector status code
    */
   int deleteFile(String filePath, List<ConnectorMessage> messages) {
       // Success is returned unless creating, checking or deleting the file throws; a file that
       // does not exist also counts as success.
       int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

       try {
           File file = new File(filePath);
           if(file.exists()) {
               file.delete();
           }
       } catch (Exception e) {
           // On an exception an ERROR message is added to the caller's list and the code switches
           // to failure.
           logger.info("Error deleting file : " + e.getMessage());
           messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, e.getLocalizedMessage()));
           status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
       }

       return status;
   }

    /**
     * Returns true only when this call created the directory; an existing directory, a null or
     * empty name, or a failed mkdirs all give false, and only the last case is logged.
     */
    static boolean createDirectory(String dirName, boolean createSubDirectories) {
        boolean isCreated = false;
        if ((dirName != null) && (!dirName.isEmpty())) {
            File directory = new File(dirName);
            if (!directory.isDirectory()) {
                isCreated = directory.mkdirs();
                if (!isCreated) {
                    logger.error("Error creating directory " + dirName);
                }
            }
        }

        return isCreated;
    }
    
    boolean isDebugMode() {
        boolean isDebug = false;
        Object property = cloudParameters.get("connect.etl.debug.mode");
        // Only a Boolean object enables debug mode; a String such as "true" is ignored.
        if (property != null && property instanceof Boolean) {
            isDebug = (boolean) property;
        }
        return isDebug;
    }
    
    public CDCReplicationUnprotectedCollision getReplicationUnprotectedResolutionType() {
        // Read as an object like the other enum settings; null when not set.
        return (CDCReplicationUnprotectedCollision) cloudParameters.get("connect.cdc.replication.collision");
    }    
    public static String removeTrailingChar(String s, char trailingChar) {
        if (s == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(s);
        while (sb.length() > 1 && sb.charAt(sb.length() - 1) == trailingChar) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }
    public String getMaxMemoryLimitForDMXJob() {
        // Returns an empty string when the setting is absent.
        return cloudParameters.getProperty("connect.etl.max.memory", "");
    }    
    
    public void addRepositoryAlias(String repoAlias, String repoAliasValue) {
        // Aliases already confirmed are skipped, so repeated calls with the same alias start no
        // repository-manager run.
        if (!repoAliasesAdded.contains(repoAlias)) {
            try {
                // The manager receives the process environment and then the job environment from
                // getEnvironmentVariablesForDMX, which carries this request's repository store
                // path.
                repoManager.updateEnvironmentVariables(System.getenv());
                repoManager.updateEnvironmentVariables(getEnvironmentVariablesForDMX());

                // Removing first means the add starts with no recorded alias under this name,
                // whether or not one existed before.
                removeRepoAlias(repoAlias);
                repoManager.addPasswordInternal(repoAlias, repoAliasValue); 
                
                // Only exit code 0 records the alias; any other code logs the manager's stderr and
                // leaves the alias unrecorded, so a later call tries again.
                int exitValue = repoManager.waitFor();
                if (exitValue != 0) {
                    logger.warn(repoManager.getStdErr());
                } else {
                    repoAliasesAdded.add(repoAlias);
                }
            } catch (IOException | InterruptedException e) {
                logger.error("Error adding data to the repository manager: " + e.getMessage());
                logger.error(repoManager.getStdErr());
            }
        }
    }
    
    public void removeRepoAlias(String repoAlias) {
        try {
            repoManager.updateEnvironmentVariables(System.getenv());
            repoManager.updateEnvironmentVariables(getEnvironmentVariablesForDMX());        
            
            repoManager.removePasswordInternal(repoAlias);
            // The set is updated only on exit code 0, so an alias whose removal failed stays
            // tracked for a later removeAllRepoAliases.
            int exitValue = repoManager.waitFor();
            if (exitValue == 0) {
                repoAliasesAdded.remove(repoAlias);
            }
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
        }                
    }

    public void removeAllRepoAliases() {
        // Iterates over a copy because removeRepoAlias removes entries from repoAliasesAdded,
        // which would break iteration over the set itself.
        List<String> repoAliases = new ArrayList<>(repoAliasesAdded);
        for (String repoAlias : repoAliases) {
            removeRepoAlias(repoAlias);
        }
    }    
    
}
