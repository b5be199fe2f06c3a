package unnamed;

/**
 * One tier of an upgrade table in GameData. name is shown in the upgrade menu, label once the
 * tier is bought, cost is the price of reaching this tier, and limit is what the tier grants
 * (a bag size, a chance in percent or a number of equip slots).
 */
public final class Upgrade {
	public String name;
	public String label;
	public int cost;
	public int limit;

	public Upgrade(String name, String label, int cost, int limit) {
		this.name = name;
		this.label = label;
		this.cost = cost;
		this.limit = limit;
	}
}
