/*
 * Animates a word spelt on falling blocks. start lays the letters out centred across 240 pixels at
 * random heights. Each update drops every letter 10 pixels until it reaches y 200 and runs its
 * jump, then once all have jumped it runs every landing. After all have landed, the glyphs are
 * revealed for 2000 ms before the banner deactivates. Each letter's state lives in a Bouncer,
 * whose frame picks the block sheet column and whose random delay picks its row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RewardBanner {
    public Bouncer[] letters;
    public int letterCount;
    public boolean allLanded = true;
    public boolean allRevealed = true;
    
    public int phase = 0;
    public boolean revealing;
    
    public long lastTime;
    public boolean active;

    public long phaseStartTime;
    public SpriteSheet blockSprite;
    public String text;
    public SpriteSheet fontSprite;
    public int startX;

    public RewardBanner() {
        this.blockSprite = new SpriteSheet("reward_blocks.png", 5, 5);
        this.fontSprite = new SpriteSheet("rewards_font.png", 9, 3);
    }

    public final void start(String s) {
        this.active = false;
        this.lastTime = 0;
        this.allLanded = true;
        this.allRevealed = true;
        this.phaseStartTime = 0;
        this.revealing = false;
        this.phase = 0;
        this.letters = null;
        this.text = s;
        this.letterCount = this.text.length();
        // Centres the row of blocks: 5 letters on 30-pixel frames give (240 - 150) >> 1 = 45.
        this.startX = (240 - (this.letterCount * this.blockSprite.frameWidth)) >> 1;
        this.letters = new Bouncer[this.letterCount];
        
        for (int i = 0; i < this.letterCount; i++) {
            this.letters[i] = new Bouncer();
            // delay is later passed as the block sheet row, so 0 to 4 picks one of its five rows.
            this.letters[i].delay = randomRange(0, 4);
            this.letters[i].frame = 0;
        }
        
        int xPos = 0;
        for (int i = 0; i < this.letterCount; i++) {
            this.letters[i].x = this.startX + xPos;
            // Staggers the drops: with 20-pixel frames and 5 letters, y is 90 minus 0 to 50 in
            // steps of 10.
            this.letters[i].y = (110 - this.blockSprite.frameHeight) - (10 * randomRange(0, this.letterCount));
            xPos += this.blockSprite.frameWidth;
        }
        
        for (int i = 0; i < this.letterCount; i++) {
            // A small vertical jitter, added when painting both the block and its glyph.
            this.letters[i].offset = randomRange(-2, 2);
        }
        
        this.active = true;
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        
        // lastTime is refreshed on every call, so the reveal timeout below measures from
        // phaseStartTime.
        this.lastTime = System.currentTimeMillis();
        
        for (int i = 0; i < this.letterCount; i++) {
            this.letters[i].tick();
        }
        
        if (!this.revealing) {
            if (this.phase == 0) {
                for (int i = 0; i < this.letterCount; i++) {
                    this.letters[i].tick();
                    this.letters[i].y += 10;
                    // A letter reaching 200 is clamped there and starts its jump; startJump
                    // ignores repeats, so each letter jumps once.
                    if (this.letters[i].y >= 200) {
                        this.letters[i].y = 200;
                        this.letters[i].startJump();
                    }
                }
                this.allLanded = true;
                for (int i = 0; i < this.letterCount; i++) {
                    if (!this.letters[i].jumpDone) {
                        this.allLanded = false;
                    }
                }
                // Landing starts only after every letter has finished its jump, so all letters
                // land together.
                if (this.allLanded) {
                    for (int i = 0; i < this.letterCount; i++) {
                        this.letters[i].startLand();
                    }
                    this.phase = 1;
                }
            }
            
            if (this.phase == 1) {
                this.allRevealed = true;
                for (int i = 0; i < this.letterCount; i++) {
                    if (!this.letters[i].landed) {
                        this.allRevealed = false;
                    }
                }
                if (this.allRevealed) {
                    this.phaseStartTime = System.currentTimeMillis();
                    this.revealing = true;
                    return;
                }
            }
        } else {
            // The reveal lasts at least 2000 ms of wall-clock time, checked once per update.
            if (this.lastTime - this.phaseStartTime >= 2000) {
                this.active = false;
                this.revealing = false;
                reset();
            }
        }
    }

    /**
     * Clears the jump and landing latches and moves the letters into a diagonal layout. The banner
     * is left inactive, so nothing updates or paints until start runs again.
     */
    public final void reset() {
        this.phase = 0;
        this.lastTime = 0;
        this.active = false;
        int xPos = 0;
        for (int i = 0; i < this.letterCount; i++) {
            this.letters[i].jumpDone = false;
            this.letters[i].landed = false;
            this.letters[i].x = 30 + this.startX + xPos;
            this.letters[i].y = (110 - this.blockSprite.frameHeight) + (10 * i);
            xPos += this.blockSprite.frameWidth;
        }
        this.allLanded = true;
        this.allRevealed = true;
    }

    public final void paint(Graphics gc) {
        if (!this.active) {
            return;
        }
        
        for (int i = 0; i < this.letterCount; i++) {
            // The column is the Bouncer frame (0 idle, 1 and 2 jumping, 3 and 4 landing) and the
            // row is its delay.
            this.blockSprite.setFrame(this.letters[i].frame, this.letters[i].delay);
            this.blockSprite.paintCell(gc, this.letters[i].x, this.letters[i].y + this.letters[i].offset);
        }
        
        if (this.revealing) {
            // Centres the glyph cell on the block, nudged 1 pixel right and 2 pixels down.
            int fontOffX = 1 + ((this.blockSprite.frameWidth - this.fontSprite.frameWidth) >> 1);
            int fontOffY = 2 + ((this.blockSprite.frameHeight - this.fontSprite.frameHeight) >> 1);
            
            for (int i = 0; i < this.letterCount; i++) {
                int charIndex;
                char c = this.text.charAt(i);
                // Letters are case-insensitive: A-Z map to frames 0-25, '!' to 26 and an inverted
                // one to the I; other characters draw no glyph.
                if (c >= 'A' && c <= 'Z') {
                    charIndex = c - 'A';
                } else if (c >= 'a' && c <= 'z') {
                    charIndex = c - 'a';
                } else if (c == '!') {
                    charIndex = 26;
                } else if (c == '\u00a1') {
                    charIndex = 8;
                } else {
                    charIndex = -1;
                }
                
                if (charIndex >= 0) {
                    // The font sheet has 9 columns, so index 18 ('S') is column 0, row 2.
                    this.fontSprite.setFrame(charIndex % 9, charIndex / 9);
                    this.fontSprite.paint(gc, this.letters[i].x + fontOffX, this.letters[i].y + fontOffY + this.letters[i].offset);
                }
            }
        }
    }

    /**
     * Passes the count of values from min to max, for example 5 for -2 to 2; when min is greater
     * than max it just returns min.
     */
    private static int randomRange(int min, int max) {
        if (min > max) {
            return min;
        }
        return min + PuzzleGame.nextRandom((max + 1) - min);
    }
}
