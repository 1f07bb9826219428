/*
 * Builds a support bundle of server diagnostics and mails it from a servlet. getInstance returns a
 * shared instance: either the class registered as SUPPORTZIP_UTIL or a plain SupportZipUtil. The
 * String overload also refreshes the static fileName with a timestamped name. sendMail reads the
 * mail form fields, turns the uploaded names into attachment paths and, when a default file is
 * asked for, calls createSupportZip. createSupportZip empties the user's support folder,
 * regenerates report files, zips every existing path from getSupportZipFiles, then gzips the zip.
 * An AtomicBoolean lets only one thread at a time build the file list. fillSupportBean fills the
 * bean shown on the support request form.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.action.AESessionUtil;
import com.calvodex.servicedesk.form.SupportRequestBean;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.servlet.PerformanceDebug;
import com.calvodex.servicedesk.tools.ScheduleStatistics;
import com.calvodex.servicedesk.tools.TableDataCount;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;

import org.apache.commons.io.FileUtils;

public class SupportZipUtil extends HttpServlet
{
    /**
     * Static base name shared by all callers. getInstance(String) overwrites it on each call and
     * sendMail reads it to name the bundle, so the most recent call decides the name.
     */
    public static String fileName = "";
    public String fileLink = "";
    public boolean stillZipping = true;

    private static Logger logger = Logger.getLogger(SupportZipUtil.class.getName());

    /**
     * Filled on first use by either getInstance overload. Once it is non-null, it is returned
     * without any further lookup.
     */
    public static SupportZipUtil supportUtilObj = null;

    /**
     * Set to true only while getSupportZipFiles builds its list. Other threads that find it set
     * wait and retry instead of regenerating the report files at the same time.
     */
    private static AtomicBoolean isProgress = new AtomicBoolean(false);

    /**
     * On first use it asks ServiceDeskUtil for the class registered under SUPPORTZIP_UTIL. When
     * that lookup yields null, it creates a plain instance so callers never get null.
     */
    public static SupportZipUtil getInstance() throws Exception
    {
        if(supportUtilObj == null)
        {
            ServiceDeskUtil.getInstance();
            supportUtilObj = (SupportZipUtil) (ServiceDeskUtil.getUtilClassInstance("SUPPORTZIP_UTIL", null));
            if(supportUtilObj == null)
            {
                supportUtilObj = new SupportZipUtil();
            }
                
        }
        return supportUtilObj;
    }
    
    /**
     * Resolves the instance exactly like getInstance(). Unlike it, this overload refreshes
     * fileName on every call, even when the instance already exists; uName is never read.
     */
    public static SupportZipUtil getInstance(String uName) throws Exception
    {
        if(supportUtilObj == null)
        {
            ServiceDeskUtil.getInstance();
            supportUtilObj = (SupportZipUtil) (ServiceDeskUtil.getUtilClassInstance("SUPPORTZIP_UTIL", null));
            if(supportUtilObj == null)
            {
                supportUtilObj = new SupportZipUtil();
            }
                
        }
        // Regenerated here rather than in the null branch, so each mail gets a name for the
        // current second.
        fileName = getFileName();
        return supportUtilObj;
    }

    /**
     * Protected, so instances come from getInstance or from a subclass registered under
     * SUPPORTZIP_UTIL.
     */
    protected SupportZipUtil()
    {
    }
    
    /**
     * Returns candidate paths, many of which may not exist; zipRecursively skips the missing ones.
     * compareAndSet lets exactly one thread in. Any other thread sleeps 5 seconds and calls this
     * method again, repeating until the flag is free.
     */
    public File[] getSupportZipFiles() throws Exception
    {
        logger.log(Level.INFO,"Inside getSupportZipFiles() method");
        if (isProgress.compareAndSet(false, true))
        {
            logger.log(Level.INFO,"No other thread has called getSupportZipFiles(). Hence proceeding with this");
            try
            {
                // To know the server directory and files present in it
                String SERVER_HOME = new File(".." + File.separator).getCanonicalPath() + File.separator;

                //creating the contents for the support files it included summary of 
                //logs and information like Table data count,Schedule list and fragmentation details.

                createSupportFileContents(SERVER_HOME);
                String directory = SERVER_HOME + "logs";
                // Only indices 0 to 60 are filled. The unused slots stay null and are never copied
                // into the files array below.
                String[] filesToZip = new String[64];
                filesToZip[0] = directory + File.separator + "serverout0.txt";
                filesToZip[1] = directory + File.separator + "serverout1.txt";

                filesToZip[2] = directory + File.separator + "threaddump0.txt";
                filesToZip[3] = directory + File.separator + "threaddump1.txt";

                filesToZip[4] = directory + File.separator + "catalina0.txt";
                filesToZip[5] = directory + File.separator + "catalina1.txt";

                filesToZip[6] = directory + File.separator + "distributedscanlog0.txt";
                filesToZip[7] = directory + File.separator + "distributedscanlog1.txt";

                filesToZip[8] = directory + File.separator + "systemInfo.xml";

                filesToZip[9] = directory + File.separator + "upgradeDetails.html";

                filesToZip[10] = directory + File.separator + "FragmentationRatio0.txt";

                filesToZip[11] = directory + File.separator + "ScheduleList.html";

                filesToZip[12] = directory + File.separator + "stuckthreads0.txt";

                filesToZip[13] = directory + File.separator + "TableDataCount.html";

                directory = SERVER_HOME + "conf";

                filesToZip[14] = directory + File.separator + "buildInfo.xml";

                filesToZip[15] = directory + File.separator + "wrapper.conf";

                filesToZip[16] = directory + File.separator + "sdpArchitecture.xml";

                directory = SERVER_HOME + "bin" + File.separator;
                filesToZip[17] = directory + File.separator + "wrapper.log";

                // The redacted license copy under conf. Its path is returned even when writing
                // failed; if the file is absent, the zip step simply skips it.
                filesToZip[18] = createlicenseFile(SERVER_HOME);
                
                //Error and tool logs of the upload tool

                directory = SERVER_HOME + "zreports" + File.separator + "uploadtool" + File.separator + "logs";

                filesToZip[19] = directory + File.separator + "error0.log";

                filesToZip[20] = directory + File.separator + "error1.log";
                
                filesToZip[21] = directory + File.separator + "tool1.log";
                
                filesToZip[22] = directory + File.separator + "tool2.log";
                
                // Helpdesk-specific paths embed the value MDHThreadLocal holds for the calling
                // thread, so the list depends on which helpdesk context is running.
                directory = SERVER_HOME + File.separator + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "uploadtool" + File.separator + "uploadstatus";

                filesToZip[23] = directory + File.separator + "uploadstatus.xml";
                
                //Integ log
                
                directory=SERVER_HOME+"logs";
                
                filesToZip[24]=directory+File.separator+"zrmeinteglog_"+MDHThreadLocal.getHelpdesk()+"_0.txt";
                
                filesToZip[25]=directory+File.separator+"zrmeinteglog_"+MDHThreadLocal.getHelpdesk()+"_1.txt";
                
                directory=SERVER_HOME+"zreports" + File.separator + MDHThreadLocal.getHelpdesk()+File.separator+"sync"+File.separator+"conf"; //No I18N
                filesToZip[26]=directory+File.separator+"ZRMEModules.xml";
                directory=SERVER_HOME+"zreports" + File.separator + MDHThreadLocal.getHelpdesk()+File.separator+"reference"; //No I18N
                filesToZip[27]=directory+File.separator+"ZRMEModules_copy.xml";
                directory=SERVER_HOME+"zreports" + File.separator + MDHThreadLocal.getHelpdesk()+File.separator+"sdp";
                filesToZip[28]=directory+File.separator+"DynamicModuleList.xml";
                directory=SERVER_HOME+"zreports" + File.separator + MDHThreadLocal.getHelpdesk()+File.separator+"sdp"; //No I18N
                filesToZip[29] = directory+File.separator+"IgnoredZRSRModulesList.conf";  
                
                //Incremental recorder
                
                directory=SERVER_HOME+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"recorder"+File.separator+"conf";
                
                filesToZip[30]=directory+File.separator+"ConfigRecordTables.xml";
                
                directory=SERVER_HOME+"zreports" + File.separator + MDHThreadLocal.getHelpdesk()+File.separator+"reference"; //No I18N
                filesToZip[31]=directory+File.separator+"ZRMEModulesCopy.xml";
                directory=SERVER_HOME+"zreports" + File.separator + "reference"; //No I18N
                filesToZip[32]=directory+File.separator+"ZRMEModulesFactory.xml";
                
                directory=SERVER_HOME+"zreports" + File.separator + MDHThreadLocal.getHelpdesk()+File.separator+"uploadtool"+File.separator+"conf"; //No I18N
                filesToZip[33]=directory+File.separator+"database_sql_queries.xml";
                
                
                directory = SERVER_HOME + "logs";
                filesToZip[34] = directory + File.separator + "startout.log";
                filesToZip[35] = directory + File.separator + "wrapper.log";
                
               //cd log and thread dump 
                
                filesToZip[36] = directory + File.separator + "runningqueries0.txt";
                filesToZip[37] = directory + File.separator + "runningqueries1.txt";
                
                filesToZip[38] = directory + File.separator + "threaddump2.txt";
                
                filesToZip[39] = directory + File.separator + "cd0.txt";
                filesToZip[40] = directory + File.separator + "cd1.txt";
                filesToZip[41] = directory + File.separator + "HealthMeter.html";
                
                //security log
			    filesToZip[42] = directory + File.separator + "securitylog0.txt";
				filesToZip[43] = directory + File.separator + "securitylog1.txt";
				//DB Log files
			    filesToZip[44] = directory + File.separator + "querymonitoring0.txt";
				filesToZip[45] = directory + File.separator + "CPUMonitoring0.txt";
				filesToZip[46] = directory + File.separator + "DiskIO0.txt";
				filesToZip[47] = directory + File.separator + "CheckDBConnection0.txt";
				filesToZip[48] = directory + File.separator + "MissingIndexLog0.txt";
				
				filesToZip[49] = directory + File.separator + "SucceedQuery.html";
				filesToZip[50] = directory + File.separator + "FailedQuery.html";
				filesToZip[51] = directory + File.separator + "UserAdditionalFields.json";
				//File Monitoring logs
				filesToZip[52] = directory + File.separator + "filemonitoring0.txt";
					
				filesToZip[53] = directory + File.separator + "senderstats0.txt";
				filesToZip[54] = directory + File.separator + "senderstats1.txt";
				
				filesToZip[55] = directory + File.separator + "serverout2.txt";
				filesToZip[56] = directory + File.separator + "serverout3.txt";
				filesToZip[57] = directory + File.separator + "serverout4.txt";
				
				//BackupScheduled logs
				filesToZip[58] = directory + File.separator + "ScheduledBackUp_log_0.txt";
				filesToZip[59] = directory + File.separator + "ScheduledBackUp_log_1.txt";
				//O365logs
				filesToZip[60] = directory + File.separator + "O365Logs.txt";
				
                // This array sets the order of entries in the zip. A new path has to be added both
                // to filesToZip and here, or it is never bundled.
                File[] files = {new File(filesToZip[0]), new File(filesToZip[1]), new File(filesToZip[2]), new File(filesToZip[3]), 
                        new File(filesToZip[4]), new File(filesToZip[5]), new File(filesToZip[6]), new File(filesToZip[7]), new File(filesToZip[8]), new File(filesToZip[9]),
                        new File(filesToZip[10]), new File(filesToZip[11]),new File(filesToZip[12]), new File(filesToZip[13]), new File(filesToZip[14]),new File(filesToZip[15]),new File(filesToZip[16]),
                        new File(filesToZip[17]), new File(filesToZip[18]),new File(filesToZip[19]),new File(filesToZip[20]),new File(filesToZip[21]),new File(filesToZip[22]),new File(filesToZip[23]),new File(filesToZip[24]),new File(filesToZip[25]),
                        new File(filesToZip[26]),new File(filesToZip[27]),new File(filesToZip[28]),new File(filesToZip[29]),
                        new File(filesToZip[30]),new File(filesToZip[31]),new File(filesToZip[32]),new File(filesToZip[33]),
                        new File(filesToZip[34]),new File(filesToZip[35]),new File(filesToZip[36]),new File(filesToZip[37]),new File(filesToZip[38]),new File(filesToZip[39]), new File(filesToZip[40]),new File(filesToZip[41]),
                        new File(filesToZip[42]),new File(filesToZip[43]),new File(filesToZip[44]),new File(filesToZip[45]),new File(filesToZip[46]),new File(filesToZip[47]),new File(filesToZip[48]),
                        new File(filesToZip[49]),new File(filesToZip[50]),new File(filesToZip[51]),new File(filesToZip[52]),new File(filesToZip[53]),new File(filesToZip[54]),new File(filesToZip[55]),
                        new File(filesToZip[56]),new File(filesToZip[57]),new File(filesToZip[58]),new File(filesToZip[59]),new File(filesToZip[60])};
                
                // When the folder exists, each of its direct entries is appended after the fixed
                // list. Subdirectories among them are later skipped by zipRecursively, which does
                // not descend into directories.
                directory = SERVER_HOME + "logs" + File.separator + "SCCMLogs" ;
                File sccmLogsDirectory = new File(directory);
                if(sccmLogsDirectory.exists()){
                    File[] sccmLogs = sccmLogsDirectory.listFiles();
                    File[] allFiles = new File[sccmLogs.length+files.length];
                    System.arraycopy(files, 0, allFiles, 0, files.length);
                    System.arraycopy(sccmLogs, 0, allFiles, files.length, sccmLogs.length);
                    files = allFiles;
                }

                // Same appending as for the SCCM folder, so these logs end up after all earlier
                // entries.
                directory = SERVER_HOME + "logs" + File.separator + "SolarwindsLogs" ;
                File solarwindsLogsDirectory = new File(directory);
                if(solarwindsLogsDirectory.exists()){
                    File[] solarwindsLogs = solarwindsLogsDirectory.listFiles();
                    File[] allFiles = new File[solarwindsLogs.length+files.length];
                    System.arraycopy(files, 0, allFiles, 0, files.length);
                    System.arraycopy(solarwindsLogs, 0, allFiles, files.length, solarwindsLogs.length);
                    files = allFiles;
                }

                return files;
            }
            finally
            {
                // Runs when the list is returned, not after the caller has finished zipping.
                // Another thread can therefore start regenerating report files while the first is
                // still writing its archive.
                isProgress.set(false);
            }
        }
        else
        {
            logger.log(Level.INFO, "Some other thread has called getSupportZipFiles() method. So, putting this thread to sleep for 5s and retry it again");
            Thread.sleep(5*1000);
            // Retries recursively. Each wait adds a stack frame until the running thread releases
            // the flag.
            return getSupportZipFiles();
        }
    }

    /**
     * Takes a bare base name such as X_logs. It produces support/<userId>/X_logs.zip.gz under the
     * data manager's root directory, using X_logs.zip as a temporary file.
     */
    public static void createSupportZip(String fileName) throws Exception
    {
    	
        String SERVER_HOME = SDDataManager.getInstance().getRootDir();
        try
        {
        	// Delete existing files in the support folder
            File supportDir = new File(SERVER_HOME+File.separator+"support"+File.separator+ServiceDeskUtil.getInstance().getUserId());
            // Removes every earlier bundle for this user, so the folder holds only the new one;
            // mkdirs then recreates it empty.
            FileUtils.deleteDirectory(supportDir);
            
            supportDir.mkdirs();
            
            // Keeps the bare gzip name before the parameter is reassigned on the next line to the
            // full path of the intermediate zip.
            String outFilename = fileName+".zip.gz";
            
            fileName = supportDir+File.separator+fileName+".zip";
            
            // The try-with-resources closes the zip stream, writing its central directory, before
            // the gzip step reads the file. Reading it earlier would copy an incomplete archive.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fileName)))
            {
                zipRecursively(out, getInstance().getSupportZipFiles());
            }
            // Compress the file
            try (GZIPOutputStream out1 = new GZIPOutputStream(new FileOutputStream(SERVER_HOME + File.separator + "support" + File.separator + ServiceDeskUtil.getInstance().getUserId() + File.separator + outFilename)))
            {
                // Open the zip file
                FileInputStream in = new FileInputStream(fileName);
            
                try
                {
                    // Transfer bytes from the zip file to the gzip file
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until read returns -1 at end of file.
                    while ((len = in.read(buf)) > 0)
                    {
                        out1.write(buf, 0, len);
                    }
                }
                catch (Exception ex){
                	ex.printStackTrace();
                	logger.log(Level.INFO, "There was a problem in creating the support file. Please zip it manually.");
                	throw ex;
                }
                finally{
                	// Closed in finally because this stream is outside the try-with-resources and
                	// would otherwise stay open when copying fails.
                	in.close();
                }
            
                // Complete the GZIP file
                out1.finish();
            }
            
            // Leaves only the .zip.gz in the folder. If the gzip step throws, this line is skipped
            // and the .zip remains.
            new File(fileName).delete();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            logger.log(Level.INFO, "There was a problem in creating the support file. Please zip it manually.");
            throw e;
        }
    }
    /* Removing unused line from licence */

    public static String createlicenseFile(String rootdir)
    {
        String temp_license=rootdir+"conf" + File.separator + "temp_license.xml";
        String licensefile = rootdir + "lib" + File.separator + "AdventNetLicense.xml";
        try
        {
        FileReader fr = new FileReader(licensefile);
        BufferedReader br = new BufferedReader(fr);
        String line = "";
        String content = "";
        while ((line = br.readLine()) != null)
        {
            // A line containing "<LicenseKey" keeps only the text before that tag, which usually
            // leaves no "Key" for the next check to find.
            if (line.indexOf("<LicenseKey") != -1)
            {
               int end = line.indexOf("<LicenseKey");
               line = line.substring(0, end);
            }
            // Cuts at the first "Key" and closes the tag. For example, `<Component Name="a"
            // Key="xyz"/>` becomes `<Component Name="a" >`, which also drops any attributes that
            // followed.
            if (line.indexOf("Key") != -1)
            {
               int end = line.indexOf("Key");
               line = line.substring(0, end);
               line = line+">";
            }
            // Outside asset builds, each line containing "/Component" is preceded by one
            // Properties line, placing it inside that element. isZROP picks which property name is
            // written, and getZRIntegrationStatus picks true or false.
            if(line.contains("/Component") && !ServiceDeskUtil.getInstance().isAssetBuild())
            {
                if(ConfigurationInterface.getInstance().getZRIntegrationStatus())
                {
                    if(ConfigurationInterface.getInstance().isZROP())
                    {
                        content=content+"<Properties Name=\"AnalyticsPlus_Integ\" Value=\"true\"/>\n";
                    }
                    else
                    {
                        content=content+"<Properties Name=\"ZohoAnalytics_Integ\" Value=\"true\"/>\n";
                    }
                }
                else
                {
                    if(ConfigurationInterface.getInstance().isZROP())
                    {
                        content=content+"<Properties Name=\"AnalyticsPlus_Integ\" Value=\"false\"/>\n";
                    }
                    else
                    {
                        content=content+"<Properties Name=\"ZohoAnalytics_Integ\" Value=\"false\"/>\n";
                    }
                }
            }
            // Every line is kept after trimming, so the copy has the same line count plus any
            // inserted Properties lines.
            content = content + line + "\n";
         }
         FileWriter fw = new FileWriter(temp_license);
         fw.write(content);
         fw.close();
        }catch(Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while reading license file");
        }
        return temp_license;
    }


    /**
     * Despite its name, it does not recurse. Missing paths and directories are skipped, and each
     * regular file becomes one entry.
     */
    public static void zipRecursively(ZipOutputStream jos, File[] files)
    {
        for (int i = 0; i < files.length; i++)
        {
        	
            File file = files[i];
            
            if(file.exists())
            {
                String fi = file.getAbsolutePath();

                if (!file.isDirectory())
                {
                    // The entry name is the absolute path, so extracting the archive reproduces
                    // the server's directory layout.
                    ZipEntry je = new ZipEntry(fi);

                    try
                    {
                        jos.putNextEntry(je);
                        logger.log(Level.INFO, "File path obtained while zipping : {0}", fi);
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                    // Writes the file's bytes into the entry opened just above. The next
                    // putNextEntry closes this entry.
                    getFileContents(file.getAbsolutePath(), jos);
                }
            }
        }
    }

    /** To get the File contents and writing it to the Output stream
     * @param fileName name of the file 
     * @param ous Output stream 
     */
    public static boolean getFileContents(String fileName, OutputStream ous)
    {
            File fi = new File(fileName);
            
            FileInputStream fis = null;
            BufferedInputStream bis = null;
            try{
            	fis = new FileInputStream(fi);
            	bis = new BufferedInputStream(fis);
            }
            catch(FileNotFoundException fnfe)
            {
            	fnfe.printStackTrace();
                return false;
            }
            
            // Closing the buffered stream also closes the FileInputStream it wraps, whether the
            // copy finishes or fails.
            try (BufferedInputStream stream = bis)
            {
                    int i;
                    while ((i = bis.read()) != -1)
                    {
                        ous.write(i);
                    }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                return false;
            }
            return true;
        
    }//  End of getFileContents method.
    
    /**
     * Adds up file lengths under file, starting from totalsize. A directory stops taking further
     * entries once the running total passes 52428800 bytes (50 × 1024 × 1024).
     */
    public static long getFileSize(File file,long totalsize)
    {
    	if(file.isDirectory()){
    		String[] entries = file.list();
    		int maxlen = (entries == null) ? 0 : entries.length;
    		// The limit is checked before each entry, so the result can overshoot. For example,
    		// files of 30 MB, 30 MB and 10 MB give 60 MB after the second, and the third is never
    		// read.
    		for (int i = 0; (i < maxlen && totalsize<=52428800L); i++) {
    		   totalsize = getFileSize(new File(file, entries[i]),totalsize);
    		}
    	}
    	else if(file.isFile()){
    		totalsize = totalsize + file.length();
    	}
    	
    	return totalsize;
    }

    /**
     * <p>
     * Method to create the system information
     * <p>
     * 
     * @param rootDir
     * @throws Exception
     */
    public static void createSystemInfo(String rootDir) throws Exception
    {
        StringBuilder builder = new StringBuilder();
        String filePath = rootDir + "logs" + File.separator + "systemInfo.xml";
        File fileObj = new File(filePath);
        builder.append("<system_info>\n");
        builder.append("\t<os_name>");
        builder.append(System.getProperty("os.name"));
        builder.append("</os_name>\n");
        builder.append("\t<os_version>");
        builder.append(System.getProperty("os.version"));
        builder.append("</os_version>\n");
        // Getting the drive name
        builder.append("\t<drive_name>");
        // Only the first character of the user directory is kept, such as "C" for a Windows path
        // or "/" on Unix.
        builder.append(ResourcesUtil.getUserDir().substring(0, 1));
        builder.append("</drive_name>\n");
        builder.append("\t<free_space>");
        // Free bytes on the filesystem holding "/", not necessarily the drive named above.
        builder.append(new File("/").getFreeSpace());
        builder.append("</free_space>\n");
        builder.append("\t<ram_size>");
        // The cast to the com.sun interface gives access to total physical memory in bytes, which
        // the standard interface lacks.
        builder.append(((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalPhysicalMemorySize());
        builder.append("</ram_size>\n");
        builder.append("\t<db_name>");
        builder.append(DBUtilities.getInstance().getDbName());
        builder.append("</db_name>\n");
        builder.append("\t<db_version>");
        builder.append(DBUtilities.getInstance().getDbVersion());
        builder.append("</db_version>\n");
        builder.append("</system_info>");
        try (FileWriter writer = new FileWriter(fileObj))
        {
            writer.write(builder.toString());
        }
    } // End of createSystemInfo method.

    /**
     * <p>
     * Method to write the upgrade history details.
     * <p>
     * 
     * @throws Exception
     */
    public static void getUpgradeDetails() throws Exception
    {
        StringBuilder builder = new StringBuilder();
        File fileObj = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator
                + "upgradeDetails.html");
        builder
                .append("<html><body><table width='100%' cellspacing='0' cellpadding='0' border = 1px solid silver><tr>" + "<td>upgradeId</td><td>build_from</td><td>build_to</td><td>patch_name</td>" + "<td>updatedon</td>");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        sqImpl.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
        Iterator iter = dObject.getRows("UpgradeHistory");
        while (iter.hasNext())
        {
            Row row = (Row) iter.next();
            builder.append("<tr>");
            builder.append("<td>" + row.get("UPGRADEID") + "</td>");
            builder.append("<td>" + row.get("FROM") + "</td>");
            builder.append("<td>" + row.get("TO") + "</td>");
            builder.append("<td>" + row.get("PATCH_NAME") + "</td>");
            // UPDATED_ON is treated as epoch milliseconds.
            Long updatedOn = (Long) row.get("UPDATED_ON");
            Date date = new Date(updatedOn.longValue());
            // Formats the date as dd/MM/yy using the JVM's default time zone.
            SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy");
            String dateText = df2.format(date);
            builder.append("<td>" + dateText + "</td>");
            builder.append("</tr>");
        }
        builder.append("</table></body></html>");
        try (FileWriter writer = new FileWriter(fileObj))
        {
            writer.write(new String(builder));
        }
    } //End of getUpgradeDetails method.

    /**
     * <p>
     * Creates the support file for the logs.
     * <p>
     */
    public static void createSupportFileContents(String rootdir)
    {
        try
        {
            
            ScheduleStatistics scheduleStats = new ScheduleStatistics();

            scheduleStats.process();

            PerformanceDebug.collectPerformanceLogs(false, false);

            TableDataCount tableCountObj = new TableDataCount();

            tableCountObj.process();

            // To create the system information.

            createSystemInfo(rootdir);

            // Uses the data manager's root directory rather than rootdir, so it writes to where
            // SDDataManager points.
            getUpgradeDetails();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * <p>
     * Builds a time-stamped name for the support file.
     * <p>
     */
   
    public static String getFileName(){
		// Indexed by Calendar.MONTH, which runs from 0 for January to 11.
		String[] Months={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
		Calendar rightNow = Calendar.getInstance(Locale.US); 
		String uniqueTimeStr = Months[rightNow.get(Calendar.MONTH)]+"_"+rightNow.get(Calendar.DAY_OF_MONTH)+"_"+rightNow.get(Calendar.YEAR)+"_"+rightNow.get(Calendar.HOUR_OF_DAY)+"_"+rightNow.get(Calendar.MINUTE)+"_"+rightNow.get(Calendar.SECOND);
		String buildno = SDDataManager.getInstance().getBuildNumber();
		String fileName = uniqueTimeStr+"_sd_"+buildno+"_logs";
		return fileName;
        }
    
    /**
     * Fills a SupportRequestBean with the current user's contact data, database and build details
     * and license info, then stores it as request attribute "supportRequestForm".
     */
    public void fillSupportBean(SDRequestWrapper request) throws Exception{
		SupportRequestBean srb = new SupportRequestBean();
		
		// Get the current users Login ID
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		srb.setUserName(ServiceDeskUtil.getInstance().getUserName(new Long(userId.longValue())));
		srb.setEmail(ServiceDeskUtil.getInstance().getUserEMailID(userId));
		srb.setMobileNo(ServiceDeskUtil.getInstance().getUserMobileNo(userId));
		srb.setLogInUser(AESessionUtil.getInstance().getNoOfLoggedInUsers());
		srb.setDbName(DBUtilities.getInstance().getDbName());
		srb.setDbVersion(DBUtilities.getInstance().getDbVersion());
		srb.setBuildNo(SDDataManager.getInstance().getBuildNumber());
		srb.setBitNo(SDDataManager.getInstance().getBuildArchitecture());
		Wield w = Wield.getInstance();

		String licenseType = w.getUserType(); // F - Free R -Registered T - Trial
		
		// Maps T, F and R to readable labels. Any other code, including null, leaves the license
		// type unset on the bean.
		if(licenseType != null && licenseType.equals("T"))
		{
			srb.setLicenseType("Trial");
		}
		else if(licenseType != null && licenseType.equals("F"))
		{
			srb.setLicenseType("Free");
		}
		else if(licenseType != null && licenseType.equals("R"))
		{
			srb.setLicenseType("Registered");
		}
		srb.setProductType(w.getLicenseTypeString());
		request.setAttribute("supportRequestForm", srb);
	}
    
    /**
     * Returns a status string instead of throwing. Any exception, including a missing fileName
     * parameter failing at split, is logged, and the fallback message is returned.
     */
    public String sendMail(SDRequestWrapper request) throws Exception{
        try{
            // Parent of the user directory with a trailing separator, so "support" is appended
            // without another separator.
            String filePath = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator;
            
            NotificationFactory nf = NotificationFactory.getInstance();
            
            String fromAddress = request.getParameter("fromAddress");
            String toAddress = request.getParameter("toAddress");
            String ccAddress = request.getParameter("ccAddress");
            String subject = request.getParameter("subject");
            String description= request.getParameter("description");
            String uploadedLogFile = request.getParameter("fileName");
            String defaultFile = request.getParameter("defaultFile");
            SupportZipUtil szu = null;
            
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String userName = ServiceDeskUtil.getInstance().getUserName(new Long(userId.longValue()));
            // Called so that the static fileName is refreshed to a new timestamped name, which is
            // read on the next line.
            szu = getInstance(userName);
            
            String fileName = SupportZipUtil.fileName;
            
            // A value such as "a.log,dir/b.txt" yields two attachments, one ending in a.log and
            // one in b.txt.
            String[] fileNameAry = uploadedLogFile.split(",");
            
            Vector<String> fileAttachment = new Vector<String>();
            
            for (int i = 0; i < fileNameAry.length; i++) {
                // Only the bare file name is used so the attachment stays inside the user's support folder
                fileAttachment.add(filePath+File.separator+"bin"+File.separator+"Attachments"+File.separator+"Support" +File.separator + userId.toString() + File.separator + new File(fileNameAry[i]).getName());
            }
            
            // Any non-null defaultFile builds a fresh bundle. The path added here mirrors the
            // support/<userId>/<name>.zip.gz that createSupportZip writes.
            if(defaultFile!=null){
                createSupportZip(fileName);
                fileAttachment.add(filePath+ "support"+File.separator+userId+File.separator+fileName+".zip.gz");
            }
            
            nf.sendMailNotification(fromAddress,toAddress,subject,description,ccAddress,"text/html",fileAttachment.toArray(new String[fileAttachment.size()]),null,null,null,null);
            
            return "Sent Successfully";
        }
        catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE,e.toString());
        }
        return "Something went wrong please send mail manually and attach the support file by downloading sample file";
        
    }
}
