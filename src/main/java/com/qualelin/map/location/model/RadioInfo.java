package com.qualelin.map.location.model;

import java.util.List;

/**
 * The radio part of the post body: the serving cell, its neighbours and the wifis.
 */
public class RadioInfo {

	private String phoneNumber;
	private String networkType;
	private String wifiState;
	/**
	 * The serving cell; the others go to neighborCells.
	 */
	private CellEntry cell;
	private List<CellEntry> neighborCells;
	/**
	 * A single entry kept apart from the wifis list.
	 */
	private WifiEntry wifi;
	private List<WifiEntry> wifis;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getWifiState() {
		return wifiState;
	}

	public void setWifiState(String wifiState) {
		this.wifiState = wifiState;
	}

	public CellEntry getCell() {
		return cell;
	}

	public void setCell(CellEntry cell) {
		this.cell = cell;
	}

	public List<CellEntry> getNeighborCells() {
		return neighborCells;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes to it show in this body.
	 */
	public void setNeighborCells(List<CellEntry> neighborCells) {
		this.neighborCells = neighborCells;
	}

	public WifiEntry getWifi() {
		return wifi;
	}

	public void setWifi(WifiEntry wifi) {
		this.wifi = wifi;
	}

	public List<WifiEntry> getWifis() {
		return wifis;
	}

	public void setWifis(List<WifiEntry> wifis) {
		this.wifis = wifis;
	}
}
