package com.hpplay.happyplay;

import java.io.File;

public class DeviceInfo
{
	public short	port;
	public byte		data[];
	public String	name;
	public String	type;
	public String	value;

	/**
	 * Counts entries under /sys/devices/system/cpu/ accepted by CpuDirFilter. Falls back to
	 * 1 if the listing fails or returns null.
	 */
	private static int countCpuCores()
	{
		try
		{
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuDirFilter());
			if (files == null)
			{
				return 1;
			}
			return files.length;

		} catch (Exception e)
		{
			return 1;
		}
	}
	
	/**
	 * Maps 1, 2, 4 and 8 to "A", "D", "Q" and "O". Any other count, such as 6, gives "N".
	 */
	public static String getCpuTier() 
	{
		String tier;
		if (countCpuCores() == 1) {
			tier = "A";
		} else if (countCpuCores() == 2) {
			tier = "D";
		} else if (countCpuCores() == 4) {
			tier = "Q";
		} else if (countCpuCores() == 8) {
			tier = "O";
		} else {
			tier = "N";
		}
		return tier;
	}
}
