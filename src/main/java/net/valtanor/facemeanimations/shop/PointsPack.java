/*
 * Defines the three purchasable point packs, each pairing a point count with its store product id
 * and icon, and maps store product ids back to packs.
 */
package net.valtanor.facemeanimations.shop;

import java.util.HashSet;
import java.util.Set;

import net.valtanor.facemeanimations.R;

public enum PointsPack {
	SMALL(100, "100smileys", R.drawable.smile1),
	MEDIUM(500, "500smileys", R.drawable.smile2),
	BIG(1000, "1000smileys", R.drawable.smile3);

	private int packSize;
	private String shopId; 
	private int iconRes;

	private PointsPack(int packSize, String shopId, int iconRes) {
		this.packSize = packSize;
		this.shopId = shopId;
		this.iconRes = iconRes;
	}

	public int getPackSize() {
		return packSize;
	}

	public String getShopId() {
		return shopId;
	}

	public int getIconRes() {
		return iconRes;
	}
	
	/**
	 * Builds a new set on each call, holding every pack's product id.
	 */
	public static final Set<String> getAllProductIds() {
		Set<String> result = new HashSet<String>();
		
		for (PointsPack pack : PointsPack.values())
			result.add(pack.getShopId());
		
		return result;
	}
	
	public static final PointsPack valueOfProduct(String productId) {
		PointsPack result = null;
		
		// The search is linear and ignores case. A null or unmatched id yields null, because
		// equalsIgnoreCase(null) is false.
		for (PointsPack pack : PointsPack.values())
			if (pack.getShopId().equalsIgnoreCase(productId)) {
				result = pack;
				break;
			}
		
		return result;
	}
}
