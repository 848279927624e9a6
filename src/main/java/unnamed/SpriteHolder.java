/*
 * Wraps one CharacterData reference, kept as given in the task field.
 */
package unnamed;

public class SpriteHolder {
    public CharacterData task;

    public SpriteHolder(CharacterData ch) {
        this.task = ch;
    }
}
