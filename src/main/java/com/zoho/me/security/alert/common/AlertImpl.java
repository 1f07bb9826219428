/*
 * Supplies the security-alert module with product-specific data: a product name chosen from the
 * license and build type, the configured proxy, and the stored contact details.
 * populateContactDetails drives the contact upload. It writes update_required=true to the Config
 * properties, then calls uploadContactDetails, which checks that flag through allowUserToUpdate.
 * That method fills the AlertCommonData from getCommanData with the contact map and sends it via
 * SecurityAlertContact. Only a "success" result resets the flag to false, so after a failed upload
 * the flag stays true.
 */
package com.zoho.me.security.alert.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AlertImpl implements SecurityAlertDataHandler  {

    private static final Logger LOGGER = Logger.getLogger(AlertImpl.class.getName()); 
    
    @Override
    public AlertCommonData getCommanData() {
        
        // Default name from SDDataManager; it is kept when none of the checks below match or when
        // one of them throws.
        String productName = SDDataManager.getInstance().getProductName();
                
        try{
                // Checks run in order and the first match wins, so an MSP license takes precedence
                // over an SCP license and over either build type.
                if(ServiceDeskUtil.isMSPLicense()){
                        productName = "ServiceDesk Plus MSP";
                }
                else if(ServiceDeskUtil.isSCPLicense()){
                        productName = "SupportCenter Plus";
                }
                else if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        productName = "ServiceDesk Plus";
                } 
                else if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                        productName = "Asset Explorer";
                } 
            }
            catch(Exception ex)
            {
               LOGGER.log(Level.SEVERE, "Exception " + ex);
            }
        
        AlertCommonData adl = new AlertCommonData(productName); 
        return adl;
    }

    @Override
    public boolean allowUserToUpdate(HttpServletRequest request) {
        boolean isupdate=false;
        Properties secalertprop = new Properties();
        secalertprop = Config.getInstance().getConfig();
        // Only the exact string "true" enables updating; a missing key, "TRUE" or any other value
        // yields false. The request argument is not read.
        String isupdateRequired = secalertprop.getProperty("update_required");
        if(isupdateRequired!=null)
        {
            if ("true".equals(isupdateRequired))
            {
                isupdate=true;
            }
        }
        return isupdate;
    }

    @Override
    public Properties getProxy() {
        // On an exception the properties set so far are kept, so the result may be empty or
        // partial. Properties.setProperty throws NullPointerException for a null value, so a null
        // port, for example, stops filling at that key.
        Properties proxyDetails = new Properties();
        try{        
            ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails(); 
            proxyDetails.setProperty("host", proxyForm.getProxyHost());
            proxyDetails.setProperty("port", proxyForm.getProxyPort());
            proxyDetails.setProperty("username", proxyForm.getProxyUserName());
            proxyDetails.setProperty("password" , proxyForm.getProxyPassword());
            
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting proxy details" , ex);
        }
        return proxyDetails;
    }
    
    @Override
    public String uploadContactDetails(HttpServletRequest request) {
        // Starts as "error" and stays so if any later step throws, since the catch only prints the
        // stack trace.
        String msg = "error";
        Long state = null;
        Long country = null;
        String email_id = "";
        String phone_number = "";
        String organization = "";
        HashMap contactMap = null;
        try {
            if(allowUserToUpdate(request)){
                AlertCommonData acd = getCommanData();
                contactMap = ServiceDeskUtil.getInstance().getContactCollectionDetailsDO();
                // A null or empty contact map, like a disabled update flag, counts as "success"
                // with nothing sent, which lets populateContactDetails clear the flag.
                if(contactMap != null && !contactMap.isEmpty()){
                    organization = (String)contactMap.get("organization");
                    email_id = (String)contactMap.get("email_id");
                    phone_number = (String)contactMap.get("phone_number");
                    // Country and state are held as Long ids and turned into names through
                    // ServiceDeskUtil. Each field is copied only when present in the map.
                    country = (Long)contactMap.get("country");
                    state = (Long)contactMap.get("state");
                    if(organization != null){
                        acd.setOrgName(organization);
                    }
                    if(email_id != null){
                        acd.setPrimaryContact(email_id);
                    }
                    if(phone_number != null){
                        acd.setTelephone(phone_number);
                    }
                    if(country != null){
                        acd.setCountry( ServiceDeskUtil.getInstance().getCountryName(country));
                    }
                    if(state != null){
                        acd.setState(ServiceDeskUtil.getInstance().getStateName(state));
                    }
                    
                    SecurityAlertContact scu = new SecurityAlertContact();
                    JSONObject res = scu.uploadContactInfo(acd);
                    // The remote response's "msg" value becomes the result, so the flag is cleared
                    // only when it equals "success".
                    msg = res.getString("msg");
                    LOGGER.log(Level.FINE, "message from creator is -> {0}", msg);
                }
                else{
                    msg = "success";
                 }
                
              }else{
                msg = "success";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "value returned by uploadContactDetails() is {0}", msg);
        return msg;
    }
    
    @Override
    public String populateContactDetails() {
        
        String response = "";
        // Always null here; allowUserToUpdate does not use it.
        HttpServletRequest request = null;
        try{
            Properties secalertprop = new Properties();
            secalertprop = Config.getInstance().getConfig();
            LOGGER.log(Level.INFO, "uploading contact info to creator form begins");
            // Stored before the upload so that allowUserToUpdate, which reads the property back
            // from Config, finds it set to true.
            secalertprop.setProperty("update_required" , "true");
            Config.getInstance().storeProperties(secalertprop);
            
            response = uploadContactDetails(request);
                      
            if("success".equals(response)){
                secalertprop.setProperty("update_required", "false");
                Config.getInstance().storeProperties(secalertprop);
            }
            
            return response;
        }catch(Exception ex){
           // The exception message, which may be null, is returned as the result, so the flag
           // stays true.
           LOGGER.log(Level.SEVERE, "Exception" , ex.getMessage());
           return ex.getMessage();
        }
    }
}
