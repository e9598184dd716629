package com.ibm.mashuphub.plugin.mashup.utils;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.mashuphub.ProductInfo;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.plugin.mashup.MashupConstants;
import com.ibm.mashuphub.plugin.mashup.MashupException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Helpers of the mashup plug-in: the XML answers of its editor actions (objects, errors, version
 * information), its request parameters and the serialized plan.
 */
public class MashupUtils {

	private MashupUtils() {
	}

	/**
	 * @return the URL of the client resources of the mashup plug-in
	 */
	public static String getResourceUrl(RequestData rdata) {
		return rdata.getBaseUrl() + "/plugins/com.ibm.mashuphub.plugin.mashup";
	}

	/**
	 * @return the OBJECTS document of one mashup entry: its ids, catalog fields, feed URL and,
	 *         when given, its input (UI) model and runtime model
	 */
	public static String buildObjectXml(RequestData rdata, Entry entry, String pluginId, String inputModel,
			String runtimeModel) {
		StringBuilder sb = new StringBuilder(MashupConstants.XML_DECLARATION);
		sb.append("<OBJECTS xmlns=\"").append(MashupConstants.OBJECTS_NS_URI).append("\"><OBJECT>");
		element(sb, "OBJECTID", entry.getObjectId());
		element(sb, "PLUGINID", pluginId);
		element(sb, "TITLE", entry.getTitle());
		element(sb, "DESCRIPTION", entry.getDescription());
		element(sb, "VERSION", entry.getVersion());
		element(sb, "URL", entry.getUrl());
		element(sb, "CREATORID", entry.getCreatorId());
		element(sb, "INPUTMODEL", inputModel);
		element(sb, "RUNTIMEMODEL", runtimeModel);
		return sb.append("</OBJECT></OBJECTS>").toString();
	}

	/**
	 * @return the ERRORS document of one error: its message id (for a mashup or engine error) and
	 *         its localized text
	 */
	public static String buildErrorXml(Throwable t) {
		String msgId = null;
		if (t instanceof MashupException)
			msgId = ((MashupException) t).getMsgId();
		else if (t instanceof DamiaException)
			msgId = ((DamiaException) t).getMsgId();
		StringBuilder sb = new StringBuilder(MashupConstants.XML_DECLARATION);
		sb.append("<ERRORS xmlns=\"").append(MashupConstants.ERRORS_NS_URI).append("\">");
		error(sb, msgId, t.getLocalizedMessage());
		return sb.append("</ERRORS>").toString();
	}

	/**
	 * @param withDeclaration
	 *            false for an ERRORS element that goes inside another document
	 * @return the ERRORS document of the engine's errors
	 */
	public static String buildErrorXml(List<DamiaException> errors, boolean withDeclaration) {
		StringBuilder sb = new StringBuilder(withDeclaration ? MashupConstants.XML_DECLARATION : "");
		sb.append("<ERRORS xmlns=\"").append(MashupConstants.ERRORS_NS_URI).append("\">");
		for (DamiaException de : errors)
			error(sb, de.getMsgId(), de.getLocalizedMessage());
		return sb.append("</ERRORS>").toString();
	}

	private static void error(StringBuilder sb, String msgId, String text) {
		sb.append("<ERROR>");
		element(sb, "MSGID", msgId);
		element(sb, "TEXT", text);
		sb.append("</ERROR>");
	}

	private static void element(StringBuilder sb, String name, String text) {
		if (text == null)
			return;
		sb.append('<').append(name).append('>');
		sb.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		sb.append("</").append(name).append('>');
	}

	public static byte[] getBytesFromContent(String content) {
		try {
			return content.getBytes(MashupConstants.DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			return content.getBytes();
		}
	}

	public static String getModelParameter(RequestData rdata) {
		return rdata.getParameter(MashupConstants.PARAM_XML);
	}

	public static String getStoreModeParameter(RequestData rdata) {
		return rdata.getParameter(MashupConstants.PARAM_STORE_MODE);
	}

	public static String getTitleParameter(RequestData rdata) {
		return rdata.getParameter(MashupConstants.PARAM_TITLE);
	}

	public static String getDescriptionParameter(RequestData rdata) {
		return rdata.getParameter(MashupConstants.PARAM_DESC);
	}

	public static String getVersionParameter(RequestData rdata) {
		return rdata.getParameter(MashupConstants.PARAM_VERSION);
	}

	public static String getTagsParameter(RequestData rdata) {
		return rdata.getParameter(MashupConstants.PARAM_TAGS);
	}

	/**
	 * @return the VERSIONINFO document of this product
	 */
	public static String getVersionInfo() {
		ProductInfo pi = ProductInfo.getInstance();
		StringBuilder sb = new StringBuilder(MashupConstants.XML_DECLARATION);
		sb.append("<VERSIONINFO xmlns=\"").append(MashupConstants.VERSIONINFO_NS_URI).append("\">");
		element(sb, "SCHEMAVERSION", pi.getSchemaVersionString());
		element(sb, "MAJORVERSION", String.valueOf(pi.getMajorVersion()));
		element(sb, "MINORVERSION", String.valueOf(pi.getMinorVersion()));
		element(sb, "MAINTVERSION", String.valueOf(pi.getMaintVersion()));
		element(sb, "FIXPACKVERSION", String.valueOf(pi.getFixpackVersion()));
		element(sb, "BUILDNUMBER", pi.getBuildNumber());
		element(sb, "BETA", String.valueOf(pi.isBeta()));
		element(sb, "FULLVERSION", pi.getFullVersionString());
		return sb.append("</VERSIONINFO>").toString();
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * @return the plan in Java serialization
	 * @throws MashupException CDHED0102E when the plan cannot be serialized
	 */
	public static byte[] getSerializedCodeFromMashupWorkUnit(MashupWorkUnit wu) throws MashupException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(wu);
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new MashupException("CDHED0102E", e);
		}
	}
}
