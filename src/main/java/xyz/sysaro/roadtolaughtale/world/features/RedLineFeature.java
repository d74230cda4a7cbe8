package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import xyz.sysaro.roadtolaughtale.world.MaryGeoise;
import xyz.sysaro.roadtolaughtale.world.RedLine;

/**
 * Builds the Red Line ring wall, its flooded gate tunnels and the
 * Mary Geoise quarter on top of it, one column at a time.
 */
public class RedLineFeature extends Feature<NoneFeatureConfiguration> {
    private static final int TOP_ABOVE_SEA = 112;
    private static final double TOP_JITTER = 14.0;
    private static final double FACE_JITTER = 3.0;
    private static final BlockState ROCK = Blocks.f_50301_.m_49966_();
    private static final BlockState ROCK_DARK = Blocks.f_50299_.m_49966_();
    private static final BlockState ROCK_LIGHT = Blocks.f_50352_.m_49966_();
    private static final BlockState ROCK_VEIN = Blocks.f_50394_.m_49966_();
    private static final BlockState CAP = Blocks.f_50473_.m_49966_();
    private static final BlockState LANTERN = Blocks.f_50386_.m_49966_();
    private static final BlockState FRAME = Blocks.f_50735_.m_49966_();
    private static final BlockState GOLD = Blocks.f_50074_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    public RedLineFeature(){
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context){
        // With no ring there is nothing to place, not even the city.
        if(!RedLine.exists()) return false;
        WorldGenLevel level=context.m_159774_();
        var chunk=new ChunkPos(context.m_159777_());
        int rz=RedLine.radius();
        double dist=RedLine.distance(chunk.m_151390_(),chunk.m_151393_());
        // Skip chunks far from the ring unless they overlap the Mary Geoise quarter.
        if(Math.abs(dist-rz)>72.0
                && !MaryGeoise.chunkTouches(chunk.m_45604_(),chunk.m_45605_())){
            return false;
        }
        long seed=level.m_7328_();
        int sea=context.m_159775_().m_6337_();
        boolean touched=false;
        BlockPos.MutableBlockPos pos=new BlockPos.MutableBlockPos();
        for(int x=0;x<16;x++){
            for(int z=0;z<16;z++){
                int wx=chunk.m_45604_()+x;
                int wz=chunk.m_45605_()+z;
                // The non-short-circuit |= runs column() for all 256 columns even after one has
                // changed, and reports true if any did.
                touched|=column(level,pos,seed,sea,rz,wx,wz);
            }
        }
        return touched;
    }

    private boolean column(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                            long seed, int sea, int rz, int wx, int wz){
        double dist=RedLine.distance(wx,wz);
        double off=dist-rz;
        // Half thickness of the wall, jittered so the faces are uneven.
        double half=20+FeatureTerrain.fbm(seed,wx,wz,0.055,2,9101)*FACE_JITTER;
        boolean inRing=Math.abs(off)<=half;
        RedLine.Gate gate=RedLine.gateAt(wx,wz);
        // along is the distance from the gate's axis line, so a gate spans 33 blocks (along 0..16)
        // and the face trim reaches two blocks further.
        int along=gate==null?0:Math.abs(gate.alongX()?wz:wx);
        boolean isGate=gate!=null&&along<=16;
        int cityRelX=wx-MaryGeoise.centerX(),cityRelZ=wz-MaryGeoise.centerZ();
        double cityDist=Math.sqrt((double)cityRelX*cityRelX+(double)cityRelZ*cityRelZ);
        boolean inCity=cityDist<=MaryGeoise.radius();
        // The deck sits above the usual wall top of sea+112 plus jitter.
        int cityFloor=sea+118;
        if(!inRing&&!isGate){
            // Outside the wall only the city plateau is built.
            if(inCity){
                int pf=cityFloor-MaryGeoise.overhang(cityDist);
                for(int y=pf;y<cityFloor;y++){
                    BlockState under=MaryGeoise.great()?MaryGeoise.under(cityRelX,cityRelZ,y-cityFloor):null;
                    level.m_7731_(pos.m_122178_(wx,y,wz),under!=null?under:rock(seed,wx,y,wz),2);
                }
                city(level,pos,seed,wx,wz,cityRelX,cityRelZ,cityFloor);
                return true;
            }
            return false;
        }
        int oceanFloor=level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG,wx,wz);
        int dredge=sea-30, roof=sea-6;
        if(!inRing){
            // Gate approach outside the wall: dredge a water channel down to the tunnel floor.
            boolean dredgeHere=Math.abs(off)<=48&&oceanFloor>dredge;
            if(dredgeHere){
                int surface=level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG,wx,wz);
                // Clears up to whichever is higher, land or sea level: water below sea, air at and
                // above it.
                for(int y=dredge;y<=Math.max(surface,sea);y++){
                    level.m_7731_(pos.m_122178_(wx,y,wz),y<sea?WATER:AIR,2);
                }
            }
            if(inCity){
                int pf=cityFloor-MaryGeoise.overhang(cityDist);
                for(int y=pf;y<cityFloor;y++){
                    BlockState under=MaryGeoise.great()?MaryGeoise.under(cityRelX,cityRelZ,y-cityFloor):null;
                    level.m_7731_(pos.m_122178_(wx,y,wz),under!=null?under:rock(seed,wx,y,wz),2);
                }
                city(level,pos,seed,wx,wz,cityRelX,cityRelZ,cityFloor);
            }
            return dredgeHere||inCity;
        }
        // Inside the city the wall stops one below the deck so that city() fills from the deck
        // upward.
        int top=inCity?cityFloor-1
                :sea+TOP_ABOVE_SEA+(int)Math.round(FeatureTerrain.fbm(seed,wx,wz,1/25.0,3,9102)*TOP_JITTER);
        // At a gate the wall is started no higher than the dredge depth, so the flooded tunnel
        // always lies inside the loop. For example, sea=63 with ocean floor 40 gives
        // bottom=min(37,33)=33.
        int bottom=Math.min(Math.min(oceanFloor,sea)-3,isGate?dredge:Integer.MAX_VALUE);
        for(int y=bottom;y<=top;y++){
            // The cap block goes only on the top layer and never under the city.
            BlockState state=y==top&&!inCity?CAP:rock(seed,wx,y,wz);
            if(isGate){
                // The tunnel is water from the dredge depth (or a lower sea bed) up to the roof at
                // sea-6. With sea=63 that is up to y=57, with lanterns at 58.
                if(y>=Math.min(oceanFloor,dredge)&&y<=roof){
                    state=WATER;
                }else if(y==roof+1&&Math.floorMod(wx,6)==0&&Math.floorMod(wz,6)==0){
                    // Lights in the tunnel roof on a 6-block grid.
                    state=LANTERN;
                }else{
                    // half-|off| is how far this column lies inside the nearest wall face, which
                    // decides whether the arch applies.
                    BlockState arch=arch(sea,y,along,half-Math.abs(off));
                    if(arch!=null) state=arch;
                }
            }else if(gate!=null&&along<=18
                    &&half-Math.abs(off)<FACE_JITTER){
                // Trim around the gate opening on the wall faces.
                if(y>sea&&y<=sea+26) state=FRAME;
            }
            // The city's carving overrides the wall rock.
            if(inCity){
                BlockState city=MaryGeoise.inside(cityRelX,cityRelZ,y,sea,cityFloor);
                if(city!=null) state=city;
            }
            level.m_7731_(pos.m_122178_(wx,y,wz),state,2);
        }
        if(inCity){
            city(level,pos,seed,wx,wz,cityRelX,cityRelZ,cityFloor);
        }
        return true;
    }

    /**
     * Places the Mary Geoise column above the deck (see MaryGeoise).
     */
    private void city(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                       long seed, int wx, int wz, int relX, int relZ, int deck){
        // 65 layers, from the deck to deck+64 inclusive.
        for(int h=0;h<=64;h++){
            level.m_7731_(pos.m_122178_(wx,deck+h,wz),MaryGeoise.at(relX,relZ,h,seed),2);
        }
    }

    /**
     * The gate arch near the wall faces: an open passage up to sea+24,
     * capped by a frame with a gold strip over the middle.
     */
    private static BlockState arch(int sea, int y, int along, double depth){
        // The arch only shapes columns within 5 blocks of a face. Deeper columns keep the wall
        // rock above the tunnel.
        if(depth>=5) return null;
        // Roof level and below is left to the water and lantern rules. Returning null keeps rock
        // for the tunnel floor.
        if(y<=sea-6) return null;
        // Above the opening: the frame, gold in the middle.
        if(y>sea+24){
            if(y<=sea+27&&depth<3){
                // The gold strip is 5 blocks wide (along 0..2), one row inside the frame rows
                // sea+25..sea+27.
                if(y==sea+26&&along<=2) return GOLD;
                return FRAME;
            }
            return null;
        }
        return y<sea?WATER:AIR;
    }

    // Wall rock: horizontal bands of 11 blocks, warped by noise, with
    // occasional veins in band 9.
    public static BlockState rock(long seed, int x, int y, int z){
        double wave=FeatureTerrain.fbm(seed,x,z,0.025,2,9103)*6.0;
        // floorMod keeps the band in 0..10 for negative or warped heights.
        int band=Math.floorMod((int)Math.floor(y+wave),11);
        if(band==0) return ROCK_DARK;
        if(band==5||band==6) return ROCK_LIGHT;
        if(band==9&&FeatureTerrain.valueNoise(seed,x*0.35,z*0.35+y,9104)>0.3){
            return ROCK_VEIN;
        }
        return ROCK;
    }
}
