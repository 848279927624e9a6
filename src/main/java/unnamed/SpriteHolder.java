package unnamed;

/**
 * Wraps one CharacterData reference.
 */
public class SpriteHolder {
    public CharacterData sprite;

    public SpriteHolder(CharacterData ch) {
        this.sprite = ch;
    }
}
