/*
 * Maps billing-point indexes "1" to "18" to pay codes and to price strings, held in two static
 * maps. Each getter fills its own map on first use, and returns null for any index not in the
 * table.
 */
package com.example.jniexample;

import java.util.HashMap;

public class Charge {
	private static HashMap<String, String> bill = new HashMap<String, String>();// 计费点,可根据需求修改
	private static HashMap<String, String> money = new HashMap<String, String>();// 计费点对应的实际费用,可根据需求修改

	/**
	 * The isEmpty guard means the 18 entries are written only once per class load.
	 */
	public static void initCharge (){
		if(bill.isEmpty()){
		//查看游戏计费点,可根据需求修改
		bill.put("1", "40020301");
		bill.put("2", "40020302");
		bill.put("3", "40020303");
		bill.put("4", "40020304");
		bill.put("5", "40020305");
		bill.put("6", "40020306");
		bill.put("7", "40020307");
		bill.put("8", "40020308");
		bill.put("9", "40020309");
		bill.put("10", "40020310");
		bill.put("11", "40020311");
		bill.put("12", "40020312");
		bill.put("13", "40020313");
		bill.put("14", "40020314");
		bill.put("15", "40020315");
		bill.put("16", "40020316");
		bill.put("17", "40020317");
		bill.put("18", "40020318");
		}
	}
	public static void initMoney(){
		if(money.isEmpty()){
		// 计费点对应的实际费用 对应游戏界面的各个计费点,可根据需求修改
		money.put("1", "1");
		money.put("2", "5");
		money.put("3", "10");
		money.put("4", "20");
		money.put("5", "30");
		money.put("6", "4");
		money.put("7", "12");
		money.put("8", "27");
		money.put("9", "1");
		money.put("10", "2");
		money.put("11", "2");
		money.put("12", "3");
		money.put("13", "3");
		money.put("14", "4");
		money.put("15", "8");
		money.put("16", "8");
		money.put("17", "1");
		// Prices are strings, so index "18" gives "0.1" with no rounding.
		money.put("18", "0.1");
		}
		}
	
	/**
	 * The caller must pass the index as a string such as "3"; passing "03" returns null.
	 */
	public static String getPayCode(String index){
		initCharge();
		return bill.get(index);
	}
	
	public static String getPayMoney(String index){
		initMoney();
		return money.get(index);
	}
}
