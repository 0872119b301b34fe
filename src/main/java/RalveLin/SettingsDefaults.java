/*
 * Applies configure(3, 6, false) to the inherited settings, then sets level to 3.
 */
package RalveLin;

class SettingsDefaults extends BaseSettings {
	public SettingsDefaults() {
		configure(3, 6, false);
		level = 3;
	}
}
