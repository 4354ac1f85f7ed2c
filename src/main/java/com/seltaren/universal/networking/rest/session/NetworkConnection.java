/*
 * Holds one server endpoint of a stripe member (address, names, port list and a reachability
 * score) and orders endpoints by that score.
 */
package com.seltaren.universal.networking.rest.session;

import java.util.List;

public class NetworkConnection implements Comparable<NetworkConnection> 
{
		private String 		_ipAddress;
		private String 		_name;
		private String 		_dnsName;
		private List<Integer> 	_ports;
		private int 		_reachability;

		/**
		 * Subtracts this score from the other's, so sorting puts higher reachability first. With
		 * this at 3 and nc at 5 the result is 2, and this sorts after nc. A null argument ranks
		 * after this.
		 */
		public int compareTo(NetworkConnection nc) {
			return (nc == null) ? -1 : (nc.getReachability() - this.getReachability());
		}

		public String getDnsName() {
			return _dnsName;
		}

		public String getIpAddress() {
			return _ipAddress;
		}

		public String getName() {
			return _name;
		}

		public List<Integer> getPorts() {
			return _ports;
		}

		public int getReachability() {
			return _reachability;
		}

		public void setDnsName(String pDnsName) {
			_dnsName = pDnsName;
		}

		public void setIpAddress(String pIpAddress) {
			_ipAddress = pIpAddress;
		}

		public void setName(String pName) {
			_name = pName;
		}

		public void setPorts(List<Integer> pPorts) {
			_ports = pPorts;
		}

		public void setReachability(int pReachability) {
			_reachability = pReachability;
		}

		@Override
		public String toString() {
			return _ipAddress;
		}
}
