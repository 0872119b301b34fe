package RalveLin;

/** Settings with a version, a level and a strict flag. */
class BaseSettings {
	protected int version;
	protected int level;
	protected boolean strict;

	protected void configure(int version, int level, boolean strict) {
		this.version = version;
		this.level = level;
		this.strict = strict;
	}
}
