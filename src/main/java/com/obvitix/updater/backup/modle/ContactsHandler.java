/*
 * On backup, getContactInfos reads the contacts and their data rows into ContactInfos and toVCard
 * turns each into text, with the TYPE arrays mapping provider type numbers to vCard names. On
 * restore, restoreContacts reads each file as UTF-8, parse unfolds its lines and drives a
 * NodeBuilder through the VBuilder calls, and toContactInfo maps each VCARD node back, with toType
 * inverting the same arrays. escape and splitValues work as a pair, so a value holding ';', ',' or
 * a backslash comes back unchanged.
 */
package com.obvitix.updater.backup.modle;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Base64;

import com.obvitix.updater.backup.domain.ContactInfo;
import com.obvitix.updater.backup.domain.ContactInfo.EmailInfo;
import com.obvitix.updater.backup.domain.ContactInfo.OrganizationInfo;
import com.obvitix.updater.backup.domain.ContactInfo.PhoneInfo;
import com.obvitix.updater.backup.domain.ContactInfo.PhotoInfo;
import com.obvitix.updater.backup.domain.ContactInfo.PostalInfo;
import com.obvitix.updater.backup.provider.PropertyNode;
import com.obvitix.updater.backup.provider.VBuilder;
import com.obvitix.updater.backup.provider.VNode;
import com.obvitix.updater.backup.utils.FileMangerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's contacts and writes them as vCard 3.0 for the backup; parses the vCard files
 * of a backup back into ContactInfos for the restore, through VBuilder and VNode.
 */
public class ContactsHandler {

	/** vCard TYPE names by CommonDataKinds type; index 0 is the name used for any other type. */
	private static final String[] PHONE_TYPES = { "VOICE", "HOME", "CELL", "WORK" };
	private static final String[] EMAIL_TYPES = { "INTERNET", "HOME", "WORK" };
	private static final String[] POSTAL_TYPES = { "POSTAL", "HOME", "WORK" };
	/**
	 * ORG names only WORK, so every other organization type is written as X-OTHER.
	 */
	private static final String[] ORG_TYPES = { "X-OTHER", "WORK" };

	/**
	 * Created on first use; getInstance is synchronized so two threads cannot each create one.
	 */
	private static ContactsHandler instance;

	public static synchronized ContactsHandler getInstance() {
		if (instance == null) {
			instance = new ContactsHandler();
		}
		return instance;
	}

	/**
	 * Every contact of the device with its phones, e-mails, addresses, companies and photo.
	 */
	public List<ContactInfo> getContactInfos(Context context) {
		ContentResolver cr = context.getContentResolver();
		List<ContactInfo> list = new ArrayList<ContactInfo>();
		// Columns by index: 0 is the contact id used for the data query, 1 the display name.
		Cursor contacts = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME }, null, null, null);
		try {
			while (contacts.moveToNext()) {
				ContactInfo info = new ContactInfo();
				info.setName(contacts.getString(1));
				// One data query per contact; DATA1 is the number, address or company, DATA2 its
				// type, and the photo column its image blob.
				Cursor data = cr.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE,
						Data.DATA1, Data.DATA2, Photo.PHOTO }, Data.CONTACT_ID + "=?",
						new String[] { contacts.getString(0) }, null);
				while (data.moveToNext()) {
					String mimetype = data.getString(0);
					if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
						PhoneInfo phone = new PhoneInfo();
						phone.number = data.getString(1);
						phone.type = data.getInt(2);
						info.getPhones().add(phone);
					} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
						EmailInfo email = new EmailInfo();
						email.email = data.getString(1);
						email.type = data.getInt(2);
						info.getEmail().add(email);
					} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
						PostalInfo postal = new PostalInfo();
						postal.address = data.getString(1);
						postal.type = data.getInt(2);
						info.getPostal().add(postal);
					} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
						OrganizationInfo organization = new OrganizationInfo();
						organization.companyName = data.getString(1);
						organization.type = data.getInt(2);
						info.getOrganization().add(organization);
					} else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype) && data.getBlob(3) != null) {
						PhotoInfo photo = new PhotoInfo();
						photo.photoBytes = data.getBlob(3);
						info.getPhotoInfo().add(photo);
					}
				}
				// Each per-contact cursor is closed before the next contact is read.
				data.close();
				list.add(info);
			}
		} finally {
			contacts.close();
		}
		return list;
	}

	/**
	 * One contact as a vCard 3.0 record, lines ending in CRLF, the photo folded at 75 columns.
	 */
	public String toVCard(ContactInfo info) {
		// Every line ends in CRLF, which parse turns back into LF before splitting.
		StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		String name = escape(info.getName());
		// N has five components; the whole name goes into the first and the other four stay empty.
		sb.append("N:").append(name).append(";;;;\r\n");
		sb.append("FN:").append(name).append("\r\n");
		for (PhoneInfo phone : info.getPhones()) {
			appendTyped(sb, "TEL", phone.type, PHONE_TYPES, escape(phone.number));
		}
		for (EmailInfo email : info.getEmail()) {
			appendTyped(sb, "EMAIL", email.type, EMAIL_TYPES, escape(email.email));
		}
		for (PostalInfo postal : info.getPostal()) {
			// ADR has seven components; the address goes into the third and the other six stay
			// empty, so join on restore gives back the address alone.
			appendTyped(sb, "ADR", postal.type, POSTAL_TYPES, ";;" + escape(postal.address) + ";;;;");
		}
		for (OrganizationInfo organization : info.getOrganization()) {
			appendTyped(sb, "ORG", organization.type, ORG_TYPES, escape(organization.companyName));
		}
		for (PhotoInfo photo : info.getPhotoInfo()) {
			// NO_WRAP gives one long line, which the loop below folds itself.
			String line = "PHOTO;ENCODING=b:" + Base64.encodeToString(photo.photoBytes, Base64.NO_WRAP);
			// Each chunk is 74 characters, and continuation lines get a leading space to make 75.
			// Example: a 200-character line gives chunks 0–74, 74–148 and 148–200, written as 74,
			// 1+74 and 1+52 characters.
			for (int i = 0; i < line.length(); i += 74) {
				sb.append(i == 0 ? "" : " ").append(line, i, Math.min(line.length(), i + 74)).append("\r\n");
			}
		}
		return sb.append("END:VCARD\r\n").toString();
	}

	private static void appendTyped(StringBuilder sb, String property, int type, String[] names,
			String value) {
		// Types from 1 to length−1 index straight into names; 0, negative and larger values fall
		// back to names[0]. Example: Phone.TYPE_MOBILE 2 gives CELL, Phone.TYPE_OTHER 7 gives
		// VOICE.
		String typeName = type > 0 && type < names.length ? names[type] : names[0];
		sb.append(property).append(";TYPE=").append(typeName).append(':').append(value).append("\r\n");
	}

	private static String escape(String value) {
		// A missing value becomes empty, so a contact without a name still gets N and FN lines.
		if (value == null) {
			return "";
		}
		// Backslashes are escaped first, or the ones added for ';' and ',' would be doubled again;
		// CRLF is replaced before LF so no bare CR is left before the escaped newline.
		return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
				.replace("\r\n", "\\n").replace("\n", "\\n");
	}

	/**
	 * The contacts of every .vcf file in the folder dirPath.
	 */
	public List<ContactInfo> restoreContacts(String dirPath) throws IOException {
		List<ContactInfo> list = new ArrayList<ContactInfo>();
		File[] files = new File(dirPath).listFiles(new FileMangerUtil.DataVcfFilter());
		for (File file : files) {
			// A fresh builder per file keeps each file's records in their own list.
			NodeBuilder builder = new NodeBuilder();
			parse(readText(file), builder);
			for (VNode node : builder.vNodeList) {
				// Only VCARD records become contacts; records of other types are skipped.
				if ("VCARD".equals(node.VName)) {
					list.add(toContactInfo(node));
				}
			}
		}
		return list;
	}

	private static String readText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The whole file is decoded as UTF-8, the charset BackupService writes it in.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Unfolds the lines and hands each record and property to the builder. A parameter without
	 * '=' is a vCard 2.1 TYPE value.
	 */
	private static void parse(String text, VBuilder builder) {
		builder.start();
		// CRLF becomes LF, then every newline followed by a space or tab is removed, joining
		// folded lines; so the folded PHOTO from toVCard comes back as one line.
		for (String line : text.replace("\r\n", "\n").replaceAll("\n[ \t]", "").split("\n")) {
			int colon = line.indexOf(':');
			// Lines without a colon, such as blank ones, carry nothing and are skipped.
			if (colon < 0) {
				continue;
			}
			// Only the first colon divides name from value, so colons inside the value are kept.
			String[] params = line.substring(0, colon).split(";");
			String value = line.substring(colon + 1);
			String name = params[0].toUpperCase();
			if ("BEGIN".equals(name)) {
				// The record type is trimmed and upper-cased, so begin:vcard and BEGIN:VCARD are
				// read alike.
				builder.startRecord(value.trim().toUpperCase());
				continue;
			} else if ("END".equals(name)) {
				builder.endRecord();
				continue;
			}
			builder.startProperty();
			// A dotted name such as ITEM1.TEL gives group ITEM1 and name TEL; NodeBuilder ignores
			// the group.
			int dot = name.indexOf('.');
			if (dot >= 0) {
				builder.propertyGroup(name.substring(0, dot));
				name = name.substring(dot + 1);
			}
			builder.propertyName(name);
			for (int i = 1; i < params.length; i++) {
				int eq = params[i].indexOf('=');
				// Example: TYPE=HOME,WORK gives type TYPE with values HOME and WORK; a bare CELL
				// has eq −1, so it gives type TYPE and substring(0) is CELL; ENCODING=b gives
				// ENCODING with value B.
				builder.propertyParamType(eq < 0 ? "TYPE" : params[i].substring(0, eq).toUpperCase());
				for (String paramValue : params[i].substring(eq + 1).split(",")) {
					builder.propertyParamValue(paramValue.toUpperCase());
				}
			}
			builder.propertyValues(splitValues(value));
			builder.endProperty();
		}
		builder.end();
	}

	/**
	 * Splits a value at the ';' that are not escaped, and unescapes each part.
	 */
	private static List<String> splitValues(String value) {
		List<String> values = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A backslash as the last character has nothing to escape and is kept as a literal
			// character.
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				// \n or \N become a newline; any other escaped character, including ';', ',' and a
				// backslash, is kept literally and does not split.
				sb.append(next == 'n' || next == 'N' ? '\n' : next);
			} else if (c == ';') {
				values.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// The last part is always added, so an empty value gives one empty string and "a;b;" gives
		// a, b and an empty part; get(0) in toContactInfo therefore never meets an empty list.
		values.add(sb.toString());
		return values;
	}

	private static ContactInfo toContactInfo(VNode node) {
		ContactInfo info = new ContactInfo();
		for (PropertyNode property : node.propList) {
			String value = property.propValue_vector.get(0);
			if ("FN".equals(property.propName)) {
				// FN always sets the name, so FN after N overwrites it.
				info.setName(value);
			} else if ("N".equals(property.propName) && info.getName() == null) {
				// N is used only while no name is set; "Doe;John;;;" gives "Doe John".
				info.setName(join(property.propValue_vector));
			} else if ("TEL".equals(property.propName)) {
				PhoneInfo phone = new PhoneInfo();
				phone.number = value;
				// The type comes from the TEL's TYPE parameters, or TYPE_OTHER when none of the
				// named ones is present.
				phone.type = toType(property, PHONE_TYPES, Phone.TYPE_OTHER);
				info.getPhones().add(phone);
			} else if ("EMAIL".equals(property.propName)) {
				EmailInfo email = new EmailInfo();
				email.email = value;
				email.type = toType(property, EMAIL_TYPES, Email.TYPE_OTHER);
				info.getEmail().add(email);
			} else if ("ADR".equals(property.propName)) {
				PostalInfo postal = new PostalInfo();
				// ADR ";;Main St;;;;" gives "Main St", since empty components are dropped.
				postal.address = join(property.propValue_vector);
				postal.type = toType(property, POSTAL_TYPES, StructuredPostal.TYPE_OTHER);
				info.getPostal().add(postal);
			} else if ("ORG".equals(property.propName)) {
				OrganizationInfo organization = new OrganizationInfo();
				organization.companyName = value;
				organization.type = toType(property, ORG_TYPES, Organization.TYPE_OTHER);
				info.getOrganization().add(organization);
			} else if ("PHOTO".equals(property.propName)) {
				PhotoInfo photo = new PhotoInfo();
				// Base64 DEFAULT decoding is used on the unfolded value.
				photo.photoBytes = Base64.decode(value, Base64.DEFAULT);
				info.getPhotoInfo().add(photo);
			}
		}
		return info;
	}

	private static int toType(PropertyNode property, String[] names, int other) {
		// Index 0 is never checked, so VOICE, INTERNET, POSTAL or X-OTHER alone map to other; the
		// first match wins. Example: TEL;TYPE=WORK,CELL gives 2, since CELL comes before WORK.
		for (int i = 1; i < names.length; i++) {
			if (property.paramMap_TYPE.contains(names[i])) {
				return i;
			}
		}
		return other;
	}

	/** The non-empty parts of a structured value joined by a space. */
	private static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part.length() > 0) {
				// A space goes only between non-empty parts, never at either end.
				sb.append(sb.length() > 0 ? " " : "").append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * Collects the parsed records as VNodes; a record's parseStatus turns 0 when its END is read.
	 */
	private static class NodeBuilder implements VBuilder {
		/**
		 * Read by restoreContacts once parse has finished.
		 */
		List<VNode> vNodeList = new ArrayList<VNode>();
		/**
		 * Properties attach to the last record started; a property before any BEGIN line finds
		 * this null and throws.
		 */
		private VNode node;
		private PropertyNode property;
		/**
		 * Remembers the last parameter name so the values that follow it are filed under it.
		 */
		private String paramType;

		public void start() {
		}

		public void end() {
		}

		public void startRecord(String type) {
			node = new VNode();
			node.VName = type;
			vNodeList.add(node);
		}

		public void endRecord() {
			node.parseStatus = 0;
		}

		public void startProperty() {
			property = new PropertyNode();
		}

		public void endProperty() {
			node.propList.add(property);
		}

		public void propertyGroup(String group) {
		}

		public void propertyName(String name) {
			property.propName = name;
		}

		public void propertyParamType(String type) {
			paramType = type;
		}

		public void propertyParamValue(String value) {
			if ("TYPE".equals(paramType)) {
				property.paramMap_TYPE.add(value);
			} else {
				// Each non-TYPE parameter keeps one value; of a list such as X=A,B the last one
				// stays.
				property.paramMap.put(paramType, value);
			}
		}

		public void propertyValues(List<String> values) {
			property.propValue_vector.addAll(values);
		}
	}
}
