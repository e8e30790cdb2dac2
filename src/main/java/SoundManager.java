import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds, one player a slot, and holds the sound and vibration settings.
 * Failures of the media API are printed and the game goes on silent.
 */
public class SoundManager {
    
    /**
     * [0] sound, [1] vibration: 1 on, 0 off
     */
    byte[] toggles = {1, 1};
    
    private Player[] players = new Player[6];
    private int current;
    
    public SoundManager(GoldMinerCanvas canvas) {
    }
    
    /**
     * Makes slot current, creating its player from resource the first time
     */
    void load(String resource, int slot) {
        current = slot;
        if (players[slot] != null) {
            return;
        }
        try {
            players[slot] = Manager.createPlayer(getClass().getResourceAsStream(resource), resource.endsWith(".wav") ? "audio/x-wav" : "audio/amr");
            // The movement sound loops while the cart runs
            if (slot == 4) {
                players[slot].setLoopCount(-1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    void play() {
        if (toggles[0] == 1) {
            try {
                players[current].start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Stops the current sound where it is
     */
    void pause() {
        try {
            players[current].stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Stops the current sound and rewinds it
     */
    void stop() {
        try {
            players[current].stop();
            players[current].setMediaTime(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
