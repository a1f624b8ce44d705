/*
 * Extends BaseUserInfo with twenty profile fields, all held as strings, each mapped to a JSON key
 * spelled the same as the field. parseJSONObject lets the base class read its keys first and then
 * reads the twenty added keys. getJSONObject starts from the base class's object and adds the same
 * twenty keys, so one JSONObject carries both levels. The constructors hand their input to
 * BaseUserInfo unchanged.
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import org.json.JSONObject;

public class LewaUserInfo extends BaseUserInfo {
	/**
	 * Each field mirrors a JSON key spelled exactly like it; renaming a field leaves the key
	 * alone, but editing a key string breaks the match with the data.
	 */
	private String telphone;
	private String username;
	private String email;
	private String lastlogin;
	private String userlevel;
	private String passstrenth;
	private String fk_user;
	private String province;
	private String city;
	private String area;
	private String gender;
	/**
	 * credits and experience are held as text, so a caller that compares or adds them must parse
	 * them first.
	 */
	private String credits;
	private String experience;
	/**
	 * The birth date is split into separate year, month and day strings, with birthdayshow kept
	 * beside them; nothing here checks that they form a valid date.
	 */
	private String birthyear;
	private String birthmonth;
	private String birthday;
	private String birthdayshow;
	private String address;
	private String interest;
	private String signature;
	/**
	 * The no-argument form builds an empty profile to be filled through the setters.
	 */
	public LewaUserInfo() {
		super();
	}
	public LewaUserInfo(String data) {
		super(data);
	}

	public LewaUserInfo(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	@Override
	public void parseJSONObject(JSONObject jsonObject) {
		// Calling super first keeps the base fields filled; dropping this call would leave them
		// unset when a full profile is parsed.
		super.parseJSONObject(jsonObject);
		// Each missing key leaves its field null, so a partial profile parses without error.
		this.telphone = JSONUtils.getString(jsonObject, "telphone", null);
		this.username = JSONUtils.getString(jsonObject, "username", null);
		this.email = JSONUtils.getString(jsonObject, "email", null);
		this.lastlogin = JSONUtils.getString(jsonObject, "lastlogin", null);
		this.userlevel = JSONUtils.getString(jsonObject, "userlevel", null);
		this.passstrenth = JSONUtils.getString(jsonObject, "passstrenth", null);
		this.fk_user = JSONUtils.getString(jsonObject, "fk_user", null);
		this.province = JSONUtils.getString(jsonObject, "province", null);
		this.city = JSONUtils.getString(jsonObject, "city", null);
		this.area = JSONUtils.getString(jsonObject, "area", null);
		this.gender = JSONUtils.getString(jsonObject, "gender", null);
		this.credits = JSONUtils.getString(jsonObject, "credits", null);
		this.experience = JSONUtils.getString(jsonObject, "experience", null);
		this.birthyear = JSONUtils.getString(jsonObject, "birthyear", null);
		this.birthmonth = JSONUtils.getString(jsonObject, "birthmonth", null);
		this.birthday = JSONUtils.getString(jsonObject, "birthday", null);
		this.birthdayshow = JSONUtils.getString(jsonObject, "birthdayshow", null);
		this.address = JSONUtils.getString(jsonObject, "address", null);
		this.interest = JSONUtils.getString(jsonObject, "interest", null);
		this.signature = JSONUtils.getString(jsonObject, "signature", null);
	}


	@Override
	public JSONObject getJSONObject() {
		// Building on the base object, not on a new JSONObject, is what keeps the base keys in the
		// output.
		JSONObject res=super.getJSONObject();
		// The keys written here are the same twenty that parseJSONObject reads, so a new field has
		// to be added in both methods.
		putValue(res, "telphone", this.telphone);
		putValue(res, "username", this.username);
		putValue(res, "email", this.email);
		putValue(res, "lastlogin", this.lastlogin);
		putValue(res, "userlevel", this.userlevel);
		putValue(res, "passstrenth", this.passstrenth);
		putValue(res, "fk_user", this.fk_user);
		putValue(res, "province", this.province);
		putValue(res,"city", this.city);
		putValue(res, "area", this.area);
		putValue(res, "gender", this.gender);
		putValue(res,"credits", this.credits);
		putValue(res,"experience",this.experience);
		putValue(res, "birthyear", this.birthyear);
		putValue(res, "birthmonth", this.birthmonth);
		putValue(res, "birthday", this.birthday);
		putValue(res, "birthdayshow", this.birthdayshow);
		putValue(res, "address", this.address);
		putValue(res, "interest", this.interest);
		putValue(res, "signature", this.signature);
		return res;
	}
	/**
	 * The getters and setters below do no checking or conversion; a setter given null stores null.
	 */
	public String getTelphone() {
		return telphone;
	}
	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getLastlogin() {
		return lastlogin;
	}
	public void setLastlogin(String lastlogin) {
		this.lastlogin = lastlogin;
	}
	public String getUserlevel() {
		return userlevel;
	}
	public void setUserlevel(String userlevel) {
		this.userlevel = userlevel;
	}
	public String getPassstrenth() {
		return passstrenth;
	}
	public void setPassstrenth(String passstrenth) {
		this.passstrenth = passstrenth;
	}
	public String getFk_user() {
		return fk_user;
	}
	public void setFk_user(String fk_user) {
		this.fk_user = fk_user;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getArea() {
		return area;
	}
	public void setArea(String area) {
		this.area = area;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getCredits() {
		return credits;
	}
	public void setCredits(String credits) {
		this.credits = credits;
	}
	public String getExperience() {
		return experience;
	}
	public void setExperience(String experience) {
		this.experience = experience;
	}
	public String getBirthyear() {
		return birthyear;
	}
	public void setBirthyear(String birthyear) {
		this.birthyear = birthyear;
	}
	public String getBirthmonth() {
		return birthmonth;
	}
	public void setBirthmonth(String birthmonth) {
		this.birthmonth = birthmonth;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getBirthdayshow() {
		return birthdayshow;
	}
	public void setBirthdayshow(String birthdayshow) {
		this.birthdayshow = birthdayshow;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getInterest() {
		return interest;
	}
	public void setInterest(String interest) {
		this.interest = interest;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}

}
