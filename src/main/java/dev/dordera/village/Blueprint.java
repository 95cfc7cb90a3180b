package dev.dordera.village;

import dev.dordera.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

public final class Blueprint {
	/**
	 * One block to place, at {@code offset} relative to the blueprint's anchor. {@code secondHalf} marks
	 * the second half of a two-part block (door, bed), which is left out of the bill; {@code partner} is
	 * the offset of the other half. {@code item}, when set, is the item this entry costs instead of the
	 * block's own item.
	 */
	public record Placement(BlockPos offset, BlockState state, boolean secondHalf, @Nullable BlockPos partner, @Nullable Item item) {
		public Placement(BlockPos offset, BlockState state, boolean secondHalf, @Nullable BlockPos partner) {
			this(offset, state, secondHalf, partner, null);
		}

		/**
		 * World position of this entry when the anchor is at marker.
		 */
		public BlockPos at(BlockPos marker) {
			return marker.offset(offset);
		}

		/** The item this entry costs: the override if set, otherwise the block's item. */
		public Item cost() {
			return item != null ? item : state.getBlock().asItem();
		}

		@Nullable
		public BlockPos partner() {
			return partner;
		}

		@Nullable
		public Item item() {
			return item;
		}
	}

	/**
	 * Static fields initialise in textual order, so this lookup must stay above the blueprints
	 * that build beds from it. The blueprint fields must likewise stay above CHOICES and ALL.
	 */
	private static final Block RED_BED = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("red_bed"));

	public static final Blueprint SMALL_HOME = smallHome();
	public static final Blueprint STORAGE_ROOM = storageRoom();
	public static final Blueprint BARRACKS = barracks();
	public static final Blueprint FARM = farm();
	public static final Blueprint TRADING_POST = tradingPost();
	public static final Blueprint WELL = well();
	public static final Blueprint WATCHTOWER = watchtower();

	// Road and wall pieces come in one blueprint per horizontal axis.
	public static final Blueprint ROAD_EAST_WEST = road("road_ew", Direction.Axis.X);
	public static final Blueprint ROAD_NORTH_SOUTH = road("road_ns", Direction.Axis.Z);
	public static final Blueprint WALL_EAST_WEST = wall("wall_ew", Direction.Axis.X);
	public static final Blueprint WALL_NORTH_SOUTH = wall("wall_ns", Direction.Axis.Z);

	/** The 9 choices, in menu order (walls/roads collapse to one entry each). */
	public static final List<Blueprint> CHOICES = List.of(
			SMALL_HOME, STORAGE_ROOM, BARRACKS, FARM, TRADING_POST, WELL, WATCHTOWER,
			ROAD_EAST_WEST, WALL_EAST_WEST);

	private static final List<Blueprint> ALL = List.of(
			SMALL_HOME, STORAGE_ROOM, BARRACKS, FARM, TRADING_POST, WELL, WATCHTOWER,
			ROAD_EAST_WEST, ROAD_NORTH_SOUTH, WALL_EAST_WEST, WALL_NORTH_SOUTH);

	private final String id;
	private final String name;
	private final List<Placement> blocks;
	private final Map<Item, Integer> bill;
	private final BoundingBox bounds;

	private Blueprint(String id, String name, List<Placement> blocks) {
		this.id = id;
		this.name = name;
		// Lowest layer first, so supports exist before what rests on them; within a layer, blocks that
		// hang on a neighbour (torches, ladders) come after solid ones, then row by row. The entry at the
		// anchor goes last.
		List<Placement> ordered = new ArrayList<>(blocks);
		ordered.sort(Comparator
				.comparingInt((Placement p) -> p.offset().equals(BlockPos.ZERO) ? Integer.MAX_VALUE : p.offset().getY())
				.thenComparingInt(p -> hangsOnSomething(p.state()) ? 1 : 0)
				.thenComparingInt(p -> p.offset().getZ())
				.thenComparingInt(p -> p.offset().getX()));
		this.blocks = List.copyOf(ordered);
		Map<Item, Integer> counts = new LinkedHashMap<>();
		BoundingBox box = null;
		// Counts and bounds come from the unsorted input, since order matters for neither. Second
		// halves are not billed but still widen the box.
		for (Placement p : blocks) {
			if (!p.secondHalf()) {
				// An override charges a different item. The farm's 23 farmland cells cost 23 dirt,
				// and the wheat on them costs 23 wheat seeds.
				counts.merge(p.cost(), 1, Integer::sum);
			}
			// The box starts as one block at the first offset and grows to take in each later one.
			// With no entries, bounds would stay null.
			box = box == null ? new BoundingBox(p.offset()) : box.encapsulate(p.offset());
		}
		// The order in which counts were gathered carries into bill() and billText.
		this.bill = Collections.unmodifiableMap(counts);
		this.bounds = box;
	}

	/**
	 * This catches anything that doesn't render as a full solid cube, not only torches and
	 * ladders. Doors, beds, chests, slabs, fences, wheat, water and the bell all sort after the
	 * solid blocks of their layer.
	 */
	private static boolean hangsOnSomething(BlockState state) {
		return !state.isSolidRender();
	}

	public String id() {
		return id;
	}

	public String name() {
		return name;
	}

	/** Buildable entries, including the second half of doors/beds; count {@link #blockCount()} for the real figure. */
	public List<Placement> blocks() {
		return blocks;
	}

	/** What a builder needs: item to quantity, second halves not counted. */
	public Map<Item, Integer> bill() {
		return bill;
	}

	/** The blueprint's span, relative to its anchor. */
	public BoundingBox bounds() {
		return bounds;
	}

	public BoundingBox boundsAt(BlockPos marker) {
		// Shifts the relative box by the marker's coordinates to give world positions.
		return bounds.moved(marker.getX(), marker.getY(), marker.getZ());
	}

	/**
	 * The small home has 77 entries but counts 75, because the upper door half and the bed head
	 * are second halves.
	 */
	public int blockCount() {
		int n = 0;
		for (Placement p : blocks) {
			if (!p.secondHalf()) {
				n++;
			}
		}
		return n;
	}

	/** The bill as comma-separated "count name" pairs, or "nothing". */
	public String billText() {
		return billText(bill);
	}

	/**
	 * This takes any item-to-count map, not only a blueprint's own bill.
	 */
	public static String billText(Map<Item, Integer> bill) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Item, Integer> e : bill.entrySet()) {
			// Zero and negative counts are skipped, so a map holding only such entries also prints
			// "nothing".
			if (e.getValue() <= 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(e.getValue()).append(' ').append(itemName(e.getKey()));
		}
		return sb.length() == 0 ? "nothing" : sb.toString();
	}

	public static String itemName(Item item) {
		return new ItemStack(item).getHoverName().getString();
	}

	@Nullable
	public static Blueprint byId(String id) {
		// This searches both orientations of walls and roads, unlike CHOICES. An unknown id gives
		// null.
		for (Blueprint b : ALL) {
			if (b.id.equals(id)) {
				return b;
			}
		}
		return null;
	}

	/** The choice after {@code current}; null once the choices run out. */
	@Nullable
	public static Blueprint next(@Nullable Blueprint current) {
		// Null starts at the first choice, and the last entry (walls) gives null. Either road
		// orientation matches the road entry, so ROAD_NORTH_SOUTH is followed by WALL_EAST_WEST.
		if (current == null) {
			return CHOICES.get(0);
		}
		for (int i = 0; i < CHOICES.size(); i++) {
			if (CHOICES.get(i).isSameChoice(current)) {
				return i + 1 < CHOICES.size() ? CHOICES.get(i + 1) : null;
			}
		}
		return CHOICES.get(0);
	}

	/** Which menu entry this is, 1-based; 0 if it isn't one. */
	public int choiceNumber() {
		// Both wall orientations report 9, and both road orientations report 8.
		for (int i = 0; i < CHOICES.size(); i++) {
			if (CHOICES.get(i).isSameChoice(this)) {
				return i + 1;
			}
		}
		return 0;
	}

	/** The same menu entry: both orientations of a wall, or of a road, count as one. */
	private boolean isSameChoice(Blueprint other) {
		return this == other || isWall() && other.isWall() || isRoad() && other.isRoad();
	}

	public boolean isWall() {
		return id.startsWith("wall_");
	}

	public boolean isRoad() {
		return id.startsWith("road_");
	}

	/** The wall orientation for a marker: across the longer horizontal run from the hall. */
	public static Blueprint wallFor(BlockPos hall, BlockPos marker) {
		// Only x and z are compared; height is ignored. Ties, including a marker straight above
		// the hall, give the east-west wall. With the hall at the origin and the marker at (3, y,
		// 10), dz 10 >= dx 3, so the wall runs along x, across the north-south approach.
		int dx = Math.abs(marker.getX() - hall.getX());
		int dz = Math.abs(marker.getZ() - hall.getZ());
		return dz >= dx ? WALL_EAST_WEST : WALL_NORTH_SOUTH;
	}

	/** Walls and roads oriented for the hall and marker; everything else returns itself. */
	public Blueprint orientedFor(BlockPos hall, BlockPos marker) {
		if (isWall()) {
			return wallFor(hall, marker);
		}
		if (isRoad()) {
			return roadFor(hall, marker);
		}
		return this;
	}

	/** The road orientation for a marker: along the longer horizontal run from the hall. */
	public static Blueprint roadFor(BlockPos hall, BlockPos marker) {
		// Ties go east-west here too. A marker at (10, y, 3) gives ROAD_EAST_WEST, which runs
		// along the approach.
		int dx = Math.abs(marker.getX() - hall.getX());
		int dz = Math.abs(marker.getZ() - hall.getZ());
		return dx >= dz ? ROAD_EAST_WEST : ROAD_NORTH_SOUTH;
	}

	// 5x5 cobblestone walls, three high, under a plank roof; an oak door in the west wall; a red bed;
	// a wall torch; a home marker at the centre.
	private static Blueprint smallHome() {
		List<Placement> out = new ArrayList<>();
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				boolean wall = Math.abs(x) == 2 || Math.abs(z) == 2;
				for (int y = 0; y <= 2; y++) {
					// The two blocks left open at x = -2, z = 0 are the doorway the door fills.
					if (wall && !(x == -2 && z == 0 && y <= 1)) {
						out.add(solid(x, y, z, Blocks.COBBLESTONE));
					}
				}
				out.add(solid(x, 3, z, Blocks.OAK_PLANKS));
			}
		}

		// an oak door facing east in the doorway; each half names the other as its partner
		BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);
		// Only the lower half is billed; the upper half is marked as the second half.
		out.add(new Placement(new BlockPos(-2, 0, 0), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), false, new BlockPos(-2, 1, 0)));
		out.add(new Placement(new BlockPos(-2, 1, 0), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), true, new BlockPos(-2, 0, 0)));

		// a bed facing north: foot, then head one block to the north
		BlockState bed = RED_BED.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
		// Facing north puts the head at z - 1. The foot is billed and the head is not.
		out.add(new Placement(new BlockPos(1, 0, 1), bed.setValue(BedBlock.PART, BedPart.FOOT), false, new BlockPos(1, 0, 0)));
		out.add(new Placement(new BlockPos(1, 0, 0), bed.setValue(BedBlock.PART, BedPart.HEAD), true, new BlockPos(1, 0, 1)));
		// A wall torch facing south hangs on the block to its north, here the north-wall
		// cobblestone at (-1, 1, -2).
		out.add(new Placement(new BlockPos(-1, 1, -1), Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.SOUTH), false, null));
		out.add(new Placement(BlockPos.ZERO, ModBlocks.HOME_MARKER.defaultBlockState(), false, null));
		return new Blueprint("small_home", "Small Home", out);
	}

	// 3x3 cobblestone tower, six high; ladder up the hollow centre; torches on the top corners.
	private static Blueprint watchtower() {
		List<Placement> out = new ArrayList<>();
		for (int y = 0; y <= 5; y++) {
			for (int x = -1; x <= 1; x++) {
				for (int z = -1; z <= 1; z++) {
					if (x == 0 && z == 0) {
						continue; // hollow column for the ladder
					}
					if (x == 0 && z == -1 && y <= 1) {
						continue; // the doorway: a 1x2 gap in the north wall
					}
					out.add(solid(x, y, z, Blocks.COBBLESTONE));
				}
			}
			// There is no ladder at floor level. Ladders on layers 1 to 5 face north, so each
			// rests on the cobblestone at z = +1 of its own layer, which the sort places first.
			if (y != 0) {
				out.add(new Placement(new BlockPos(0, y, 0), Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH), false, null));
			}
		}
		for (int x = -1; x <= 1; x += 2) {
			for (int z = -1; z <= 1; z += 2) {
				// These floor torches stand on top of the corner columns at y = 5. Totals: 46
				// cobblestone, 5 ladders, 4 torches.
				out.add(new Placement(new BlockPos(x, 6, z), Blocks.TORCH.defaultBlockState(), false, null));
			}
		}
		return new Blueprint("watchtower", "Watchtower", out);
	}

	// A straight run of 8 cobblestone, three blocks high, along the given axis.
	private static Blueprint wall(String id, Direction.Axis axis) {
		List<Placement> out = new ArrayList<>();
		// The run goes from -4 to 3: eight columns, one more on the negative side. 8 x 3 = 24
		// positions, less the anchor, gives 23 cobblestone; the two blocks above the anchor are
		// still placed.
		for (int i = -4; i <= 3; i++) {
			for (int y = 0; y <= 2; y++) {
				// Leave the anchor block itself clear.
				if (i == 0 && y == 0) {
					continue;
				}
				out.add(axis == Direction.Axis.X ? solid(i, y, 0, Blocks.COBBLESTONE) : solid(0, y, i, Blocks.COBBLESTONE));
			}
		}
		return new Blueprint(id, "Wall segment", out);
	}

	// 5x5 shell with a copper chest, a chest and a barrel inside.
	private static Blueprint storageRoom() {
		List<Placement> out = shell();
		out.add(solid(1, 0, 1, Blocks.COPPER_CHEST.weathering().unaffected()));
		out.add(solid(1, 0, -1, Blocks.CHEST));
		out.add(solid(-1, 0, 1, Blocks.BARREL));
		out.add(torch());
		out.add(new Placement(BlockPos.ZERO, ModBlocks.STORAGE_MARKER.defaultBlockState(), false, null));
		return new Blueprint("storage_room", "Storage Room", out);
	}

	// 5x5 shell with two beds and a guard marker.
	private static Blueprint barracks() {
		List<Placement> out = shell();
		out.addAll(bedAt(1, 1));
		out.addAll(bedAt(-1, 1));
		out.add(torch());
		out.add(new Placement(BlockPos.ZERO, ModBlocks.GUARD_MARKER.defaultBlockState(), false, null));
		return new Blueprint("barracks", "Barracks", out);
	}

	// The block's default state at the given offset.
	private static Placement solid(int x, int y, int z, Block block) {
		return new Placement(new BlockPos(x, y, z), block.defaultBlockState(), false, null);
	}

	// 5x5 of farmland and wheat with a water source beside the farm marker.
	private static Blueprint farm() {
		List<Placement> out = new ArrayList<>();
		// The water goes in the cell next to the marker, which the loop skips.
		BlockPos water = new BlockPos(0, 0, 1);
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				if (x == 0 && z == 0) {
					continue; // the farm marker's block
				}
				if (x == water.getX() && z == water.getZ()) {
					continue; // the cell the source block fills
				}
				out.add(new Placement(new BlockPos(x, 0, z), Blocks.FARMLAND.defaultBlockState(), false, null, Items.DIRT));
				// Wheat rests on the farmland below it, which the lowest-first sort places
				// earlier.
				out.add(new Placement(new BlockPos(x, 1, z), Blocks.WHEAT.defaultBlockState(), false, null, Items.WHEAT_SEEDS));
			}
		}
		out.add(new Placement(water, Blocks.WATER.defaultBlockState(), false, null, Items.WATER_BUCKET));
		out.add(new Placement(BlockPos.ZERO, ModBlocks.FARM_MARKER.defaultBlockState(), false, null));
		return new Blueprint("farm", "Farm", out);
	}

	private static Blueprint tradingPost() {
		List<Placement> out = new ArrayList<>();
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				if (x != 0 || z != 0) {
					out.add(solid(x, 0, z, Blocks.STONE_BRICKS));
				}
			}
		}
		// The bell stands on the stone brick at (1, 0, 0).
		out.add(new Placement(new BlockPos(1, 1, 0), Blocks.BELL.defaultBlockState()
				.setValue(BellBlock.ATTACHMENT, BellAttachType.FLOOR).setValue(BellBlock.FACING, Direction.NORTH), false, null));
		// These floor torches stand on the corner bricks of the ring.
		out.add(new Placement(new BlockPos(-1, 1, -1), Blocks.TORCH.defaultBlockState(), false, null));
		out.add(new Placement(new BlockPos(-1, 1, 1), Blocks.TORCH.defaultBlockState(), false, null));
		out.add(new Placement(BlockPos.ZERO, ModBlocks.TRADE_MARKER.defaultBlockState(), false, null));
		return new Blueprint("trading_post", "Trading Post", out);
	}

	private static Blueprint well() {
		List<Placement> out = new ArrayList<>();
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				if (x == 0 && z == 0) {
					continue; // the water source sits in the open shaft
				}
				out.add(solid(x, 0, z, Blocks.COBBLESTONE));
				out.add(solid(x, 1, z, Blocks.COBBLESTONE));
			}
		}
		for (int x = -1; x <= 1; x += 2) {
			for (int z = -1; z <= 1; z += 2) {
				out.add(solid(x, 2, z, Blocks.OAK_FENCE));
			}
		}
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				out.add(solid(x, 3, z, Blocks.OAK_SLAB));
			}
		}
		// This sits at the anchor, so the sort makes it the very last entry, after the slab roof.
		out.add(new Placement(BlockPos.ZERO, Blocks.WATER.defaultBlockState(), false, null, Items.WATER_BUCKET));
		return new Blueprint("well", "Well", out);
	}

	// A straight run of 8 dirt paths along the given axis, each costing a dirt block.
	private static Blueprint road(String id, Direction.Axis axis) {
		List<Placement> out = new ArrayList<>();
		// Eight paths, four on each side of the anchor, billed as 8 dirt.
		for (int i = -4; i <= 4; i++) {
			if (i == 0) {
				continue; // the anchor block stays clear
			}
			BlockPos at = axis == Direction.Axis.X ? new BlockPos(i, 0, 0) : new BlockPos(0, 0, i);
			out.add(new Placement(at, Blocks.DIRT_PATH.defaultBlockState(), false, null, Items.DIRT));
		}
		return new Blueprint(id, "Road segment", out);
	}

	// The common shell: 5x5 cobblestone walls, plank roof, door in the west wall.
	private static List<Placement> shell() {
		List<Placement> out = new ArrayList<>();
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				boolean wall = Math.abs(x) == 2 || Math.abs(z) == 2;
				for (int y = 0; y <= 2; y++) {
					// Same doorway gap as the small home, filled by the door added below.
					if (wall && !(x == -2 && z == 0 && y <= 1)) {
						out.add(solid(x, y, z, Blocks.COBBLESTONE));
					}
				}
				out.add(solid(x, 3, z, Blocks.OAK_PLANKS));
			}
		}
		BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);
		out.add(new Placement(new BlockPos(-2, 0, 0), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), false, new BlockPos(-2, 1, 0)));
		out.add(new Placement(new BlockPos(-2, 1, 0), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), true, new BlockPos(-2, 0, 0)));
		return out;
	}

	private static List<Placement> bedAt(int x, int z) {
		BlockState bed = RED_BED.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
		// Foot at (x, z), head one block north at z - 1; only the foot is billed.
		return List.of(
				new Placement(new BlockPos(x, 0, z), bed.setValue(BedBlock.PART, BedPart.FOOT), false, new BlockPos(x, 0, z - 1)),
				new Placement(new BlockPos(x, 0, z - 1), bed.setValue(BedBlock.PART, BedPart.HEAD), true, new BlockPos(x, 0, z)));
	}

	private static Placement torch() {
		// This hangs on the north-wall block at (-1, 1, -2), the same as in the small home.
		return new Placement(new BlockPos(-1, 1, -1), Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.SOUTH), false, null);
	}
}
