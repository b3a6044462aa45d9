/*
 * Holds the settings of one mail server connection: an id, a main and a secondary port, an
 * address, an extension, a main and a secondary TLS type and a send-box name, each read and
 * written through its own getter and setter.
 */
package com.bratator.FacilotabS.util.Mail;

public class StructInfosMail {
	/**
	 * Each int field starts at -1 and keeps that value until its setter is called.
	 */
	private int id_connexion = -1;

	private int port = -1;
	private int portSec = -1;

	private String address;
	private String extension;

	private int typeTls = -1;
	private int typeTlsSec = -1;
	/**
	 * Starts as an empty string; the sending thread checks the length of this value on the first
	 * entry of its settings list to decide whether sent files are kept.
	 */
	private String sendbox = "";

	public StructInfosMail() {}

	/**
	 * Copies every field from the given instance.
	 */
	public StructInfosMail(StructInfosMail info) {
		id_connexion	= info.id_connexion;
		port			= info.port;
		portSec			= info.portSec;
		address			= info.address;
		extension		= info.extension;
		typeTls			= info.typeTls;
		typeTlsSec		= info.typeTlsSec;
		sendbox			= info.sendbox;
	}

	public int getId_connexion() {
		return id_connexion;
	}

	public void setId_connexion(int id_connexion) {
		this.id_connexion = id_connexion;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPortSec() {
		return portSec;
	}

	public void setPortSec(int portSec) {
		this.portSec = portSec;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public int getTypeTls() {
		return typeTls;
	}

	public void setTypeTls(int typeTls) {
		this.typeTls = typeTls;
	}

	public int getTypeTlsSec() {
		return typeTlsSec;
	}

	public void setTypeTlsSec(int typeTlsSec) {
		this.typeTlsSec = typeTlsSec;
	}

	public String getSendbox() {
		return sendbox;
	}

	public void setSendbox(String filename) {
		this.sendbox = filename;
	}
}
