package dev.dordera.explorer;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The eight compass directions, used to describe places as "412 blocks north-east".
 *
 * <p>North is toward negative Z, east toward positive X.</p>
 */
public enum Compass {
    /**
     * Declaration order is clockwise from north. rotate() depends on the ordinals, so reordering
     * these changes every rotation.
     */
    NORTH("north","N",0,-1),
    NORTH_EAST("north-east","NE",1,-1),
    EAST("east","E",1,0),
    SOUTH_EAST("south-east","SE",1,1),
    SOUTH("south","S",0,1),
    SOUTH_WEST("south-west","SW",-1,1),
    WEST("west","W",-1,0),
    NORTH_WEST("north-west","NW",-1,-1);

    /**
     * Saves the lower-case word. Loading accepts the word or the constant name, and anything else
     * silently becomes NORTH.
     */
    public static final Codec<Compass> CODEC=Codec.STRING.xmap(Compass::byName,c->c.word);

    private final String word;
    private final String letters;
    private final int dx;
    private final int dz;

    Compass(String word, String letters, int dx, int dz){
        this.word=word;
        this.letters=letters;
        this.dx=dx;
        this.dz=dz;
    }

    public String word(){ return this.word; }

    public String letters(){ return this.letters; }

    public int dx(){ return this.dx; }

    public int dz(){ return this.dz; }

    /** steps clockwise around the dial; negative spins the other way. */
    public Compass rotate(int steps){
        Compass[] all=values();
        // The double modulo keeps negative steps in range: NORTH.rotate(-1) is (-1 % 8 + 8) % 8 =
        // 7, NORTH_WEST.
        return all[((ordinal()+steps)%all.length+all.length)%all.length];
    }

    /** The entity yaw that faces this way (south is yaw 0). */
    public float yaw(){
        // Worked values: SOUTH gives atan2(1,0)=90, minus 90 is 0; EAST gives -90; WEST 90; NORTH
        // -180.
        return (float)(Mth.atan2(this.dz,this.dx)*(180.0D/Math.PI))-90.0F;
    }

    /** The eight-way bearing from one place to another; a place is always "north" of itself. */
    public static Compass towards(BlockPos from, BlockPos to){
        double dx=to.getX()-from.getX();
        double dz=to.getZ()-from.getZ();
        // Identical positions would give atan2(0,0), so NORTH is returned for them outright.
        if(dx==0.0D && dz==0.0D) return NORTH;
        // angle from east, counted clockwise (east 0, south 90, north -90, west 180 or -180): in block coordinates east is +X and south is +Z.
        double angle=Mth.atan2(dz,dx)*(180.0D/Math.PI);
        // round(angle/45) lies in -4..4. Math.round rounds halves up, so 22.5° gives sector 1
        // (south-east) and -22.5° gives 0 (east): ties fall clockwise.
        int sector=(int)Math.round(angle/45.0D)%8;
        return switch((sector+8)%8){
            case 0 -> EAST;
            case 1 -> SOUTH_EAST;
            case 2 -> SOUTH;
            case 3 -> SOUTH_WEST;
            case 4 -> WEST;
            case 5 -> NORTH_WEST;
            case 6 -> NORTH;
            // Only sector 7 reaches here, for example -45° gives -1, which becomes 7.
            default -> NORTH_EAST;
        };
    }

    public static Compass random(RandomSource random){
        return values()[random.nextInt(values().length)];
    }

    public static Compass byName(String word){
        // Unknown or null names fall back to NORTH rather than failing.
        for(Compass c:values()) if(c.word.equals(word) || c.name().equals(word)) return c;
        return NORTH;
    }

    /** straight-line horizontal distance in whole blocks. */
    public static int distance(BlockPos a, BlockPos b){
        double dx=a.getX()-b.getX();
        double dz=a.getZ()-b.getZ();
        // Only X and Z count, and Y is ignored. Worked example: offsets 3 and 4 give 5 blocks; the
        // result is rounded half up.
        return (int)Math.round(Math.sqrt(dx*dx+dz*dz));
    }

    /** "412 blocks north-east": distance and bearing from one place to another. */
    public static String describe(BlockPos from, BlockPos to){
        return distance(from,to)+" blocks "+towards(from,to).word;
    }
}
