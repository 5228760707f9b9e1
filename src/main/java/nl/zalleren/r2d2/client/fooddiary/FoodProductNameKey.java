package nl.zalleren.r2d2.client.fooddiary;

import java.util.Objects;

/**
 * Key of a product under one of its display names: the product code and the display name (as
 * stored in a food diary entry).
 */
public class FoodProductNameKey {
	private int productCode;
	private String productName;

	public FoodProductNameKey(int productCode, String productName) {
		this.productCode = productCode;
		this.productName = productName;
	}

	public int getProductCode() {
		return productCode;
	}

	public String getProductName() {
		return productName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FoodProductNameKey other = (FoodProductNameKey)obj;
		return productCode == other.productCode &&
				Objects.equals(productName, other.productName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(productCode, productName);
	}

	@Override
	public String toString() {
		return productCode + ":" + productName;
	}
}
