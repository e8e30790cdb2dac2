/**
 * Plays the sound manager's current sound off the game thread.
 */
public class SoundLoader implements Runnable {
    
    private SoundManager sound;
    
    public SoundLoader(SoundManager sound) {
        this.sound = sound;
    }
    
    public void run() {
        sound.play();
    }
}
