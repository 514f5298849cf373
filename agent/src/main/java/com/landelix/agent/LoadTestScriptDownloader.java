/*
 * Fetches load-test scripts and the data files they name from S3 onto the agent's disk, then
 * serves them back and removes them. download must run first. For each script it writes script.txt
 * under the agent directory and applies overrides from the object's metadata. It also records the
 * file names parsed from the script in fileNames, which cleanup later uses to know what to delete.
 * Script text comes from the test bucket and data files from the script bucket. getScriptContents
 * and getFilePath only rebuild paths from the same layout, so they don't use download's in-memory
 * state.
 */
package com.landelix.agent;

import com.landelix.agent.config.AgentSettings;
import com.landelix.core.script.TestScriptParser;
import com.landelix.core.util.IOUtils;
import com.landelix.core.util.Log;
import com.landelix.internal.api.TestScript;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;

public class LoadTestScriptDownloader implements ScriptLoader {
    private static final Log LOG = new Log();

    private List<TestScript> scripts;
    /**
     * Filled by download per script; cleanup reads it, so no files are deleted for scripts
     * download never reached.
     */
    private Map<TestScript, Set<String>> fileNames = new HashMap<TestScript, Set<String>>();

    private S3Service  service;
    private S3Bucket testBucket;
    private S3Bucket scriptBucket;

    /**
     * Constructor
     */
    public LoadTestScriptDownloader(
        TestScript script,
        String testBucket,
        String scriptBucket,
        S3Service service )
    throws S3ServiceException {
        // Wraps the one script in an immutable single-element list.
        this(Collections.singletonList(script), testBucket, scriptBucket, service);
    }

    /**
     * Constructor
     */
    public LoadTestScriptDownloader(
        List<TestScript> scripts,
        String testBucket,
        String scriptBucket,
        S3Service service )
    throws S3ServiceException {
        // Both buckets are looked up once here and reused by every download.
        this.testBucket = service.getBucket(testBucket);
        this.scriptBucket = service.getBucket(scriptBucket);
        this.service = service;
        this.scripts = scripts;
    }

    private static final String FILE_PATH_SEPARATOR = System.getProperty("file.separator");
    private static final String SCRIPTS_DIR_NAME = "scripts";
    private static final String FILES_DIR_NAME = "files";
    private static final String SCRIPT_TXT_FILE_NAME = "script.txt";

    /**
     * Relative location shared by S3 keys and local paths, joined with /: account 7 and external
     * id abc give scripts/7/abc.
     */
    protected static String scriptsDirectory(TestScript script) {
        assert script != null;
        return SCRIPTS_DIR_NAME + "/" + script.getAccountId() + "/" + script.getExternalId();
    }

    protected static String scriptsDirectory(String dir, TestScript script) {
        assert dir != null;
        assert script != null;
        // Local form: the agent directory, the platform separator, then the relative part, which
        // itself still contains / separators.
        return dir + FILE_PATH_SEPARATOR + scriptsDirectory(script);
    }

    /**
     * S3 key of the script text, e.g. scripts/7/abc/script.txt.
     */
    protected String getScriptKey(TestScript script) {
        return scriptsDirectory(script) + "/" + SCRIPT_TXT_FILE_NAME;
    }

    protected String getScriptKey(String dir, TestScript script) {
        return scriptsDirectory(dir, script) + FILE_PATH_SEPARATOR + SCRIPT_TXT_FILE_NAME;
    }

    protected String getAgentScriptFile(TestScript script) {
        return getScriptKey(AgentSettings.AgentDir(), script);
    }

    /**
     * Resolves name inside dir and rejects it when its canonical path leaves dir, as with ../x.
     * Appending the separator to dir's path keeps a sibling such as files2 from passing the prefix
     * test.
     */
    private static File fileInDirectory(File dir, String name) throws IOException {
        File f = new File(dir, name);
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("File name points outside the script files directory: " + name);
        }
        return f;
    }

    /**
     * @return true if successful, false otherwise
     */
    public boolean download() {
        boolean ret = false;
        List<String> scriptIds = new ArrayList<String>();
        FileOutputStream out = null;
        try {
            for(TestScript script : scripts) {
                // The ids collected so far appear in log messages if a later step fails.
                scriptIds.add(script.getAccountId() + "-" + script.getExternalId());
                //Create the parent directory
                String scriptsDir = scriptsDirectory(AgentSettings.AgentDir(), script) + FILE_PATH_SEPARATOR;
                File parent = new File(scriptsDir);
                parent.mkdirs();

                //Save the script to disk
                S3Object obj = this.service.getObject(testBucket, getScriptKey(script));
                String scriptContent = IOUtils.readFully(obj.getDataInputStream());
                //write the file to disk - make sure to free resources
                out = new FileOutputStream(new File(parent, SCRIPT_TXT_FILE_NAME));
                out.write(scriptContent.getBytes("UTF-8"));
                out.close();
                // Nulled so the finally block won't close this stream a second time.
                out = null;

                //This may contain metadata
                Object maxBps = obj.getMetadata("max-bps");
                if(maxBps != null){
                    // A non-numeric value throws NumberFormatException, which the outer catch
                    // turns into a false result for the whole download.
                    script.setMaxBpsOverride(Integer.parseInt(maxBps.toString()));
                }

                Object maxTotalTime = obj.getMetadata("max-total-time");
                if(maxTotalTime != null){
                    script.setMaxTotalTimeOverride(Integer.parseInt(maxTotalTime.toString()));
                }

                //See if we have any files
                Set<String> fileNames = TestScriptParser.parseFileNames(scriptContent);
                // Recorded before any file is fetched, so cleanup has the names even if a download
                // below fails.
                this.fileNames.put(script, fileNames);
                if(!fileNames.isEmpty()){
                    File fileParent = new File(parent, FILES_DIR_NAME);
                    fileParent.mkdirs();

                    //we have at least one file, lets download them all
                    for(String name : fileNames){
                        String relFileName = scriptsDirectory(script);
                        // Data files are read from the script bucket under
                        // scripts/<account>/<externalId>/files/<name>, while the script text came
                        // from the test bucket.
                        S3Object fileObj = this.service.getObject(this.scriptBucket, relFileName + "/" + FILES_DIR_NAME + "/" + name);
                        //write it to a file
                        File target = fileInDirectory(fileParent, name);
                        FileOutputStream fos = null;
                        try{
                            fos = new FileOutputStream(target);
                            IOUtils.copy(fileObj.getDataInputStream(), fos);
                        }
                        finally{
                            if(fos != null){
                                try {
                                    fos.close();
                                    fos = null;
                                } catch (Throwable t) {
                                    LOG.warn("Error closing download files for scripts %s", t, scriptIds.toString());
                                    fos = null;
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when every script and file was written. Any exception stops processing
            // where it occurs, leaves the scripts handled so far on disk, and makes the method
            // return false.
            ret = true;
        }
        catch (Exception e) {
            LOG.severe("Could not download files for scripts %s", e, scriptIds.toString());
            // Errors encountered, return false
        }
        finally {
            if(out != null){
                try {
                    out.close();
                    out = null;
                } catch (Throwable t) {
                    LOG.warn("Error Closing Script File %s", t, scriptIds.toString());
                    out = null;
                }
                
            }
        }
        return ret;
    }

    /**
     * Retrieve the string contents of the specified script
     */
    @Override
    public String getScriptContents(TestScript script) throws IOException {
        String ret = null;
        FileInputStream fis = null;
        try {
            // Reads the copy download wrote, found through the same layout; a missing file throws
            // FileNotFoundException to the caller.
            File f = new File(getAgentScriptFile(script));
            fis = new FileInputStream(f);
            ret = IOUtils.readFully(fis);
        }
        finally {
            if(fis != null){
                try {
                    fis.close();
                    fis = null;
                } catch (Throwable t) {
                    fis = null;
                    throw t;
                }
            }
        }
        return ret;
    }

    /**
     * Retrieve the path of a file belonging to the script
     */
    @Override
    public String getFilePath(TestScript script, String fileName) {
        // Only builds the path; whether the file exists is not checked.
        return scriptsDirectory(AgentSettings.AgentDir(), script) + FILE_PATH_SEPARATOR + FILES_DIR_NAME + FILE_PATH_SEPARATOR + fileName;
    }

    /**
     * Delete the downloaded scripts and their files
     */
    @Override
    public void cleanup() {
        for(TestScript script : this.scripts) {
            try {
                // Deletes script.txt first, then each recorded file, then the files directory,
                // which File.delete removes only once it is empty. The scripts directories
                // themselves are left in place.
                new File(getScriptKey(AgentSettings.AgentDir(), script)).delete();
                File parent = new File(scriptsDirectory(AgentSettings.AgentDir(), script) + FILE_PATH_SEPARATOR + FILES_DIR_NAME);

                //do a best attempt at cleanup
                Set<String> fileNames = this.fileNames.get(script);
                if(fileNames != null && !fileNames.isEmpty()){
                    for(String name : fileNames){
                        try {
                            // Same containment check as in download; a rejected name is logged and
                            // skipped.
                            fileInDirectory(parent, name).delete();
                        } catch (IOException e) {
                            LOG.warn("Cleanup Exception", e);
                        }
                    }
                }
                parent.delete();
            } catch (Exception e) {
                //cleanup exception
                LOG.warn("Cleanup Exception", e);
            }
        }
    }
}
