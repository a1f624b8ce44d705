/*
 * Mutable holder for one contact; ContactsHandler fills it from the contacts provider or from a
 * parsed vCard and turns it back into vCard text.
 */
package com.obvitix.updater.backup.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as it is backed up to and read back from a vCard. The type fields hold the
 * ContactsContract.CommonDataKinds TYPE_* values.
 */
public class ContactInfo {
	private String name;
	/**
	 * The lists start empty and the getters hand out these same lists, so entries are added
	 * through them; there are no setters for the lists.
	 */
	private List<PhotoInfo> photoInfo = new ArrayList<PhotoInfo>();
	private List<PhoneInfo> phones = new ArrayList<PhoneInfo>();
	private List<EmailInfo> email = new ArrayList<EmailInfo>();
	private List<PostalInfo> postal = new ArrayList<PostalInfo>();
	private List<OrganizationInfo> organization = new ArrayList<OrganizationInfo>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PhotoInfo> getPhotoInfo() {
		return photoInfo;
	}

	public List<PhoneInfo> getPhones() {
		return phones;
	}

	public List<EmailInfo> getEmail() {
		return email;
	}

	public List<PostalInfo> getPostal() {
		return postal;
	}

	public List<OrganizationInfo> getOrganization() {
		return organization;
	}

	public static class PhoneInfo {
		public String number;
		/**
		 * ContactsHandler uses this number as an index into its TYPE name arrays when writing, and
		 * derives it back from those arrays when reading.
		 */
		public int type;
	}

	public static class EmailInfo {
		public String email;
		public int type;
	}

	public static class PostalInfo {
		public String address;
		public int type;
	}

	public static class OrganizationInfo {
		public String companyName;
		public int type;
	}

	public static class PhotoInfo {
		/**
		 * Raw image bytes; in the vCard they are written as Base64.
		 */
		public byte[] photoBytes;
	}
}
