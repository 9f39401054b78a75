package org.linphone.navigation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.linphone.R;

/**
 * The Class SessionManager.
 */
public class SessionManager
{
	
	/** The _context. */
	Context _context;
	
	/** The editor. */
	SharedPreferences.Editor editor;
	
	/** The pref. */
	SharedPreferences pref;

	/** The Constant CallName. */
	public static final String CallName = "CallName", CallNum = "CallNum"
			, CallUrl = "CallUrl", SubscriberId = "SubscriberId"
			, Password = "Password", SipBalance = "SipBalance"
			, CountryCode = "CountryCode", MobNumber = "MobNumber"
			, SipRegister = "SipRegister", Networkstate = "Networkstate"
			, tunnelswitched = "tunnelswitched"
			, turbulonswitcher_eti = "turbulonswitcher_eti"
			, turbulonswitcher_du = "turbulonswitcher_du"
			, tunnelversion = "tunnelversion", tunnelip = "tunnelip"
			, tunnelport = "tunnelport", tunnelid = "tunnelid"
			, switchip = "switchip", switchport = "switchport"
			, switchversion = "switchversion", switchid = "switchid"
			, smsreceived = "smsreceived", sms = "sms"
			, baseurl = "baseurl", introshown = "introshown"
			, callconnected = "callconnected", promocode = "promocode"
			, creditcountry = "creditcountry", sipip = "sipip"
			, siptype = "siptype", sipport = "sipport"
			, refreshedToken = "refreshedToken", flag = "flag"
			, delaytime_ms = "delaytime_ms"
			, iscallup = "iscallup", iscalldown = "iscalldown"
			, CallMade = "CallMade", SelectedNumber = "SelectedNumber";

	/** The Constant IS_LOGIN. */
	private static final String IS_LOGIN = "IsLoggedIn"
			, PREF_NAME = "dialer";
	
	/** The PRIVATE mode. */
	int PRIVATE_MODE = 0;
	

	/**
	 * Instantiates a new session manager.
	 *
	 * @param context
	 *            the context
	 */
	public SessionManager(Context context)
	{
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}

	/**
	 * Save networkstate.
	 *
	 * @param Network            the network state
	 */

	public void saveNetworkstate(String Network){
			editor.putString(Networkstate, Network);
			editor.commit();
	}

	/**
	 * Gets the network state.
	 *
	 * @return the network state
	 */

	public HashMap<String, String> getnetworkstate(){
		HashMap<String, String> networkstate1 = new HashMap<String, String>();
		networkstate1.put(Networkstate, pref.getString(Networkstate, "0"));
		return networkstate1;
	}

	public HashMap<String, String> getbaseurl(){
		HashMap<String, String> baseurl1 = new HashMap<>();
		baseurl1.put(baseurl, pref.getString(baseurl, "http://lb.example"));
		return baseurl1;
	}

	/**
	 * Gets the credentials.
	 *
	 * @return the credentials
	 */
	public HashMap<String, String> getCredentials()
	{
		HashMap<String, String> getCredentials = new HashMap<String, String>();
		getCredentials.put(SubscriberId, pref.getString(SubscriberId, ""));
		getCredentials.put(Password, pref.getString(Password, ""));
		getCredentials.put(SipBalance, pref.getString(SipBalance, _context.getString(R.string.loading_credit)));
		getCredentials.put(CountryCode, pref.getString(CountryCode, ""));
		getCredentials.put(MobNumber, pref.getString(MobNumber, ""));
		getCredentials.put(SipRegister, pref.getString(SipRegister, "false"));
		return getCredentials;
	}

	/**
	 * Gets the call details.
	 *
	 * @return the call details
	 */
	public HashMap<String, String> getCallDetails()
	{
		HashMap<String, String> callDetails = new HashMap<String, String>();
		callDetails.put(CallName, pref.getString(CallName, ""));
		callDetails.put(CallNum, pref.getString(CallNum, ""));
		callDetails.put(CallUrl, pref.getString(CallUrl, ""));
		return callDetails;
	}

		public HashMap<String, String> getsms()
		{
			HashMap<String, String> sms1 = new HashMap<String, String>();
			sms1.put(sms, pref.getString(sms, ""));
			return sms1;
		}

	/**
	 * Gets the selected number.
	 *
	 * @return the selected number
	 */
	public HashMap<String, String> getSelectedNumber()
	{
		HashMap<String, String> selectedNumber = new HashMap<String, String>();
		selectedNumber.put(SelectedNumber,
				pref.getString(SelectedNumber, ""));
		return selectedNumber;
	}

	public HashMap<String, String> getrefreshedToken()
	{
		HashMap<String, String> getrefreshedToken = new HashMap<String, String>();
		getrefreshedToken.put(refreshedToken, pref.getString(refreshedToken, ""));
		return getrefreshedToken;
	}

	/**
	 * Gets the tunnel version of server
	 *
	 * @return the current tunnel version
	 */

	public HashMap<String, Integer> gettunnelversion()
	{
		HashMap<String, Integer> tunnelversion1 = new HashMap<String, Integer>();
		tunnelversion1.put(tunnelversion, pref.getInt(tunnelversion, 0));
		return tunnelversion1;
	}

	/**
	 * Gets the tunnel ip address
	 *
	 * @return the current tunnel ip
	 */

	public HashMap<String, String> gettunnelip()
	{
		HashMap<String, String> tunnelip1 = new HashMap<String, String>();
		tunnelip1.put(tunnelip, pref.getString(tunnelip, "203.0.113.20"));
		return tunnelip1;
	}

	/**
	 * Gets the tunnel port
	 *
	 * @return the current tunnel port
	 */

	public HashMap<String, Integer> gettunnelport()
	{
		HashMap<String, Integer> tunnelport1 = new HashMap<String, Integer>();
		tunnelport1.put(tunnelport, pref.getInt(tunnelport, 443));
		return tunnelport1;
	}


	/**
	 * Gets the tunnel id
	 *
	 * @return the current tunnel id
	 */

	public HashMap<String, Integer> gettunnelid()
	{
		HashMap<String, Integer> tunnelid1 = new HashMap<String, Integer>();
		tunnelid1.put(tunnelid, pref.getInt(tunnelid, 0));
		return tunnelid1;
	}

	/**
	 * Gets the switch ip address
	 *
	 * @return the current switch ip
	 */

	public HashMap<String, String> getswitchip()
	{
		HashMap<String, String> switchip1 = new HashMap<String, String>();
		switchip1.put(switchip, pref.getString(switchip, "203.0.113.10"));
		return switchip1;
	}


	/**
	 * Gets the switch port
	 *
	 * @return the switch port
	 */

	public HashMap<String, Integer> getswitchport()
	{
		HashMap<String, Integer> switchport1 = new HashMap<String, Integer>();
		switchport1.put(switchport, pref.getInt(switchport, 8085));
		return switchport1;
	}

	/**
	 * Gets the switch version
	 *
	 * @return the switch version
	 */

	public HashMap<String, Integer> getswitchversion()
	{
		HashMap<String, Integer> switchversion1 = new HashMap<String, Integer>();
		switchversion1.put(switchversion, pref.getInt(switchversion, 0));
		return switchversion1;
	}

	/**
	 * Gets the switch id
	 *
	 * @return the switch id
	 */

	public HashMap<String, String> getswitchid()
	{
		HashMap<String, String> switcherid= new HashMap<String, String>();
		switcherid.put(switchid, pref.getString(switchid, "0"));
		return switcherid;
	}


	public HashMap<String, String> getPromocode()
	{
		HashMap<String, String> promocode1= new HashMap<String, String>();
		promocode1.put(promocode, pref.getString(promocode, ""));
		return promocode1;
	}

	public HashMap<String, Integer> getcreditcountry()
	{
		HashMap<String, Integer> creditcountry1= new HashMap<>();
		creditcountry1.put(creditcountry, pref.getInt(creditcountry, 0));
		return creditcountry1;
	}


	/**
	 * Save credentials.
	 *
	 * @param SubscriberId
	 *            the subscriber id
	 * @param Password
	 *            the password
	 * @param SipBalance
	 *            the sip balance
	 * @param CountryCode
	 *            the country code
	 * @param MobNumber
	 *            the mob number
	 * @param SipRegister
	 *            the sip register
	 */
	public void saveCredentials(String SubscriberId, String Password, String SipBalance,
								String CountryCode, String MobNumber, String SipRegister)
	{
		editor.putBoolean(IS_LOGIN, true);
		editor.putString(SessionManager.SubscriberId, SubscriberId);
		editor.putString(SessionManager.Password, Password);
		editor.putString(SessionManager.SipBalance, SipBalance);
		editor.putString(SessionManager.CountryCode, CountryCode);
		editor.putString(SessionManager.MobNumber, MobNumber);
		editor.putString(SessionManager.SipRegister, SipRegister);
		
		editor.commit();
	}


	/**
	 * Save reg statusand balance.
	 *
	 * @param SipBalance
	 *            the sip balance
	 * @param SipRegister
	 *            the sip register
	 */
	public void saveREgStatusandBalance(String SipBalance,String SipRegister)
	{
		editor.putString(SessionManager.SipBalance, SipBalance);
		editor.putString(SessionManager.SipRegister, SipRegister);
		
		editor.commit();
	}

	/**
	 * Save changed number.
	 *
	 * @param CountryCode
	 *            the country code
	 * @param MobNumber
	 *            the mob number
	 */
	public void saveChangedNumber(String CountryCode, String MobNumber)
	{
		editor.putString(SessionManager.CountryCode, CountryCode);
		editor.putString(SessionManager.MobNumber, MobNumber);
		editor.commit();
	}

	/**
	 * Save sipstatus.
	 *
	 * @param status
	 *            the status
	 */
	public void saveSipstatus(String status)
	{
		editor.putString(SipRegister, status);
		editor.commit();
	}

	/**
	 * Save call details.
	 *
	 * @param CallName
	 *            the call name
	 * @param CallNum
	 *            the call num
	 * @param CallUrl
	 *            the call url
	 */
	public void saveCallDetails(String CallName,String CallNum,String CallUrl)
	{
		editor.putString(this.CallName, CallName);
		editor.putString(this.CallNum, CallNum);
		editor.putString(this.CallUrl, CallUrl);
		editor.commit();
	}

	/**
	 * Save selected number.
	 *
	 * @param SelectedNumber
	 *            the selected number
	 */
	public void saveSelectedNumber(String SelectedNumber)
	{
		editor.putString(this.SelectedNumber, SelectedNumber);
		editor.commit();
	}

	/**
	 * Checks if is call made.
	 *
	 * @return true, if is call made
	 */
	public boolean isCallMade()
	{
		return pref.getBoolean(CallMade, false);
	}


	public boolean isflag()
	{
		return pref.getBoolean(flag, false);
	}


    /**
	 * Checks if tunnel switched  to TUrbulon
	 *
	 * @return true, if tunnel switched
	 */
	public boolean isTunnelSwitched()
	{
		return pref.getBoolean(tunnelswitched, false);
	}


	public boolean isintroshown(){
		return pref.getBoolean(introshown, false);
	}

	public boolean issmsreceived(){
		return pref.getBoolean(smsreceived, false);
	}

	public boolean iscallconnected(){
		return pref.getBoolean(callconnected, false);
	}

	public boolean iscallUp(){
		return pref.getBoolean(iscallup, false);
	}

	public boolean iscallDown(){
		return pref.getBoolean(iscalldown, false);
	}
	
	/**
	 * Save balance.
	 *
	 * @param finalAddedamnt
	 *            the final addedamnt
	 */
	public void saveBalance(String finalAddedamnt){
		editor.putString(SipBalance, finalAddedamnt);
		editor.commit();
	}

	/**
	 * Checks if is call made.
	 *
	 * @param isCallMade
	 *            the is call made
	 */
	public void isCallMade(boolean isCallMade)
	{
		editor.putBoolean(CallMade, isCallMade);
		editor.commit();
	}


	public void SaveFlag(boolean isflag)
	{
		editor.putBoolean(flag, isflag);
		editor.commit();
	}

	/**
	 * Saves the refreshed token.
	 *
	 * @param token
	 *            the token
	 */

	public void SaveToken(String token){
		editor.putString(refreshedToken, token);
		editor.commit();
	}

    /**
	 * Save tunnel switched state
	 *
	 * @param isSwitched
	 *            the switched status
	 */
	public void tunnelSwitched(boolean isSwitched){
		editor.putBoolean(tunnelswitched, isSwitched);
		editor.commit();
	}
	/**
	 * Save turbulonswitcher name
	 *
	 * @param turbulonswitcher
	 *            the turbulonswitcher
	 */
	public void Saveturbulonswitcher_eti(String turbulonswitcher){
		editor.putString(turbulonswitcher_eti, turbulonswitcher);
		editor.commit();
	}
	/**
	 * Save turbulonswitcher name
	 *
	 * @param turbulonswitcher
	 *            the turbulonswitcher
	 */
	public void Saveturbulonswitcher_du(String turbulonswitcher){
		editor.putString(turbulonswitcher_du, turbulonswitcher);
		editor.commit();
	}


	/**
	 * Gets tunnel turbulonswcher name
	 *
	 *
	 */
	public HashMap<String, String> getturbulonswitcher_eti()
	{
		HashMap<String, String> turbulonswitcher_eti1 = new HashMap<String, String>();
		turbulonswitcher_eti1.put(turbulonswitcher_eti, pref.getString(turbulonswitcher_eti, "https://switcher.example"));
		return turbulonswitcher_eti1;
	}

	/**
	 * Gets tunnel turbulonswcher name
	 *
	 *
	 */
	public HashMap<String, String> getturbulonswitcher_du()
	{
		HashMap<String, String> turbulonswitcher_du1 = new HashMap<String, String>();
		turbulonswitcher_du1.put(turbulonswitcher_du, pref.getString(turbulonswitcher_du, "https://switcher.example"));
		return turbulonswitcher_du1;
	}


	/**
	 * Save tunnel data
	 * @param version
	 * 				tunnel-version
	 * @param port
	 * 				tunnel-port
	 * @param ip
	 * 				tunnel-ip address
	 * @param tunnel_id
	 * 				Tunnel Id
	 */
	public void SaveTunnelData(int version, int port, String ip,int tunnel_id){
		editor.putInt(tunnelversion, version);
		editor.putInt(tunnelport, port);
		editor.putInt(tunnelid, tunnel_id);
		editor.putString(tunnelip, ip);
		editor.commit();
	}


	/**
	 *
	 * @param version
	 * 				swith version
	 * @param port
	 * 				swith-port
	 * @param ip
	 * 				switch-ip address
	 * @param switch_id
	 * 				switch id
	 * @param base_url
	 * 				base url
	 */
	public void SaveSwitchData(int version, int port, String ip ,String switch_id ,String base_url){
		editor.putInt(switchversion, version);
		editor.putInt(switchport, port);
		editor.putString(switchid, switch_id);
		editor.putString(switchip, ip);
		editor.putString(baseurl, base_url);
		editor.commit();
	}

	/**
	 *
	 * @param ip
	 * 				sip-ip address
	 * @param port
	 * 				sip-port
	 * @param sip_type
	 * 				sip type
	 */
	public void SaveSipData(String ip, String port, String sip_type ){
		editor.putString(sipip, ip);
		editor.putString(sipport, port);
		editor.putString(siptype,sip_type);
		editor.commit();
	}

	public void SaveDelayTime(String delay){
		editor.putString(delaytime_ms, delay);
		editor.commit();
	}


	public HashMap<String, String> getsipData(){
		HashMap<String, String> sipData = new HashMap<String, String>();
		sipData.put(sipip, pref.getString(sipip, "203.0.113.10"));
		sipData.put(sipport, pref.getString(sipport, "5060"));
		sipData.put(siptype,  pref.getString(siptype, "0"));
		return sipData;
	}


	public HashMap<String, String> getDelayTime(){
		HashMap<String, String> delaytime1 = new HashMap<String, String>();
		delaytime1.put(delaytime_ms, pref.getString(delaytime_ms, "10000"));
		return delaytime1;
	}


	public void ClearTunnelAndSwitchData(){
		editor.putString(switchip, "203.0.113.10");
		editor.putString(tunnelip, "203.0.113.20");
		editor.commit();
	}

	public void SavePromocode(String promo_code){
		editor.putString(promocode, promo_code);
		editor.commit();
	}
	public void saveCreditCountry(int country_code){
		editor.putInt(creditcountry, country_code);
		editor.commit();
	}
	public void savesmsreceived(boolean save_smsreceived_,String sms_received){
		editor.putBoolean(smsreceived, save_smsreceived_);
		editor.putString(sms, sms_received);
		editor.commit();
	}

	public void SaveIntroShown(boolean introshown_){
		editor.putBoolean(introshown, introshown_);
		editor.commit();
	}

	public void SaveCallConnected(boolean callconnected_){
		editor.putBoolean(callconnected, callconnected_);
		editor.commit();
	}

	/**
	 * Saves if incoming call is up
	 *
	 * @param call
	 * 				if call is up.
	 */
	public void saveCallup(boolean call){
		editor.putBoolean(iscallup, call);
		editor.commit();
	}

	/**
	 * Saves if incoming call is down
	 *
	 * @param call
	 * 			if call is down.
	 */
	public void saveCalldown(boolean call){
		editor.putBoolean(iscalldown, call);
		editor.commit();
	}


}
