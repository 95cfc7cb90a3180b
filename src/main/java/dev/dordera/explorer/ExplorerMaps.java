package dev.dordera.explorer;

import dev.dordera.Dordera;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.VillageWork;
import dev.dordera.village.Building;
import dev.dordera.village.EventLog;
import dev.dordera.village.StorageRooms;
import dev.dordera.village.Trading;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The maps an explorer brings home: which structures a map can be made of, how to find an unmapped one,
 * how to draw the map, and where to put it once it is made.
 */
public final class ExplorerMaps {
    /** one kind of findable place: a structure tag the map can mark. */
    public record Kind(String id, TagKey<Structure> tag, String name, Holder<MapDecorationType> icon){}

    /** The kinds of place an explorer looks for. */
    public static final List<Kind> KINDS=List.of(
        new Kind("village",StructureTags.VILLAGE,"Village",MapDecorationTypes.PLAINS_VILLAGE),
        new Kind("pillager_outpost",tag("pillager_outposts"),"Pillager Outpost",MapDecorationTypes.RED_X),
        new Kind("ruined_portal",StructureTags.RUINED_PORTAL,"Ruined Portal",MapDecorationTypes.TARGET_X),
        new Kind("ancient_city",tag("ancient_cities"),"Ancient City",MapDecorationTypes.TARGET_POINT),
        new Kind("trial_chambers",StructureTags.ON_TRIAL_CHAMBERS_MAPS,"Trial Chambers",MapDecorationTypes.TRIAL_CHAMBERS),
        new Kind("woodland_mansion",StructureTags.ON_WOODLAND_EXPLORER_MAPS,"Woodland Mansion",MapDecorationTypes.WOODLAND_MANSION));

    /**
     * The scale handed to MapItem.create for every map an explorer draws.
     */
    private static final byte MAP_SCALE=2;

    /** how far each structure search looks, in chunks. */
    private static final int SEARCH_RADIUS_CHUNKS=2;

    /** a structure tag in the mod's own namespace. */
    private static TagKey<Structure> tag(String path){
        // Unlike the vanilla StructureTags entries in KINDS, these tags sit in the mod's own
        // namespace.
        return TagKey.create(Registries.STRUCTURE,Dordera.id(path));
    }

    /** the kind with this id; the first kind when none matches. */
    public static Kind kind(String id){
        // An unknown id never fails; it maps to the first kind, village.
        for(Kind k:KINDS) if(k.id().equals(id)) return k;
        return KINDS.get(0);
    }

    public static int searchRadiusChunks(){ return SEARCH_RADIUS_CHUNKS; }

    /**
     * the origins the search goes out from: the Town Hall, each working outpost's marker, and each already mapped landmark, without duplicates.
     */
    public static List<BlockPos> searchOrigins(ServerLevel level, TownHallBlockEntity hall, HallDirectory.Entry entry){
        // The Town Hall is always the first origin. Duplicates are dropped by position equality.
        List<BlockPos> origins=new ArrayList<>();
        origins.add(hall.getBlockPos());
        for(Building outpost:ExplorerRange.outposts(hall)) if(!origins.contains(outpost.marker())) origins.add(outpost.marker());
        for(BlockPos mapped:entry.mapped()) if(!origins.contains(mapped)) origins.add(mapped);
        return origins;
    }

    /** the unmapped structure in range nearest to the Town Hall, searched from each of the hall's origins (see {@link #searchOrigins}). */
    public static @Nullable Hit findUnmapped(ServerLevel level, TownHallBlockEntity hall, HallDirectory.Entry entry){
        List<BlockPos> origins=searchOrigins(level,hall,entry);
        Hit best=null;
        int bestDist=Integer.MAX_VALUE;
        // This makes one search per kind per origin. Worked example: six kinds with the hall, two
        // outposts and three mapped landmarks give 6 × 6 = 36 searches per call.
        for(Kind kind:KINDS) for(BlockPos origin:origins){
            BlockPos found;
            // With the last argument false, already found structures are returned too; the mapped
            // ones are filtered out just below.
            try{ found=level.findNearestMapStructure(kind.tag(),origin,searchRadiusChunks(),false); }
            catch(RuntimeException e){
                Dordera.LOGGER.warn("Structure search for {} failed: {}",kind.id(),e.toString());
                continue;
            }
            if(found==null || entry.mapped().contains(found)) continue;
            // Ranking is by distance from the Town Hall, not from the origin. Strict < keeps the
            // first hit on a tie, so earlier KINDS win.
            if(!ExplorerRange.inRange(level,hall,found)) continue;
            // Nearest by straight-line distance from the Town Hall.
            int d=Compass.distance(hall.getBlockPos(),found);
            if(d<bestDist){
                bestDist=d;
                best=new Hit(kind,found);
            }
        }
        return best;
    }

    /** a landmark worth a map, and the spot to mark. */
    public record Hit(Kind kind, BlockPos pos){}

    /** the biome-preview map centred on the place, with its target decoration. */
    public static ItemStack makeMap(ServerLevel level, BlockPos target, Kind kind){
        // Centred on the target and created with position tracking and unlimited tracking.
        ItemStack map=MapItem.create(level,target.getX(),target.getZ(),MAP_SCALE,true,true);
        // If drawing the biome preview fails, the map stays blank.
        try{ MapItem.renderBiomePreviewMap(level,map); }
        catch(RuntimeException e){ Dordera.LOGGER.warn("Could not draw the biome preview for a map to {}: {}",target.toShortString(),e.toString()); }
        // The "+" is the decoration's key on this map.
        MapItemSavedData.addTargetDecoration(map,target,"+",kind.icon());
        map.set(DataComponents.ITEM_NAME,Component.literal("Map to a "+kind.name()));
        return map;
    }

    /**
     * Puts a finished map away: first the chest labelled for filled maps, then any sorted Storage Room chest that accepts it,
     * else the explorer's inventory (dropped at its feet if full). Returns where it went.
     */
    public static String deliver(ServerLevel level, TownHallBlockEntity hall, SettlerEntity explorer, ItemStack map){
        // Null when no chest is labelled for filled maps; the loop below then tries every sorted
        // chest.
        BlockPos labelled=Trading.labelledContainer(level,hall,Items.FILLED_MAP);
        if(labelled!=null){
            String where=tryChest(level,explorer,labelled,map);
            if(where!=null) return where;
        }
        for(BlockPos chestPos:StorageRooms.sortedContainers(level,hall)){
            // When labelled is null, equals returns false and no chest is skipped.
            if(chestPos.equals(labelled)) continue; // already tried above
            Container chest=StorageRooms.containerAt(level,chestPos);
            // Chests that would not accept the map are skipped before any insert is tried.
            if(chest==null || !VillageWork.acceptsAny(chest,List.of(map))) continue;
            String where=tryChest(level,explorer,chestPos,map);
            if(where!=null) return where;
        }
        // addToInventory returns what did not fit; an empty leftover means the explorer holds the
        // map.
        ItemStack left=explorer.addToInventory(map);
        if(!left.isEmpty()){
            explorer.spawnAtLocation(level,left); // the backpack is full: drop the map at its feet
            return "The explorer's backpack was full, so it dropped the map at its feet.";
        }
        return "The explorer is holding it: right-click the explorer with an empty hand to take it.";
    }

    /** tries to put the map into one chest; null when the chest is missing or cannot take all of it. */
    private static @Nullable String tryChest(ServerLevel level, SettlerEntity explorer, BlockPos chestPos, ItemStack map){
        Container chest=StorageRooms.containerAt(level,chestPos);
        if(chest==null) return null;
        ItemStack left=VillageWork.insert(chest,map);
        // Anything left over counts as failure, so a chest is used only when it takes the whole
        // stack.
        if(!left.isEmpty()) return null;
        EventLog.write("settler "+explorer.shortId()+" Explorer","put a map into the chest at "+chestPos.toShortString());
        return "It is in the chest at "+chestPos.toShortString()+".";
    }

    /** takes a filled map off the explorer, if it carries one. */
    public static ItemStack takeMap(SettlerEntity explorer){
        // Takes only the first filled map found, emptying its slot. EMPTY comes back when there is
        // none.
        for(int i=0;i<explorer.getInventory().size();i++){
            ItemStack s=explorer.getInventory().get(i);
            if(!s.isEmpty() && s.is(Items.FILLED_MAP)){
                explorer.getInventory().set(i,ItemStack.EMPTY);
                return s;
            }
        }
        return ItemStack.EMPTY;
    }

    public static boolean carriesMap(SettlerEntity explorer){
        for(ItemStack s:explorer.getInventory()) if(!s.isEmpty() && s.is(Items.FILLED_MAP)) return true;
        return false;
    }

    private ExplorerMaps(){}
}
