package unnamed;

/**
 * Entry of GameData.dialogLines; kind selects the drawing, itemIds feed the panel.
 */
public final class Stats {
	public byte kind;
	public byte level;
	public byte count;
	public byte[] itemIds;
	public byte extra;
	public byte[] frames;
	public byte flags;
	public short width;
	public short height;
	public byte hp;
	public byte[] data;
	public byte moveMode;
}
