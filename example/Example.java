import com.welralio.doris.Doris;
import com.welralio.doris.orm.ORM;
import com.welralio.doris.orm.ORMTable;
import com.welralio.doris.orm.annotation.Column;
import com.welralio.doris.orm.annotation.Table;

import java.util.UUID;

/**
 * Does the host's part (creates Doris and enables it as a Bukkit server would), then uses the
 * plug-in as another plug-in would. Its pool id "example" is pointed at a database by the DBPools
 * stand-in's setting, the system property dbpools.example.
 */
public class Example {
	enum Role { MEMBER, ADMIN }

	@Table(name = "example_players")
	public static class Player extends ORM {
		/**
		 * A fresh random UUID per object makes every new Player a new row; saving the same object
		 * again updates that row.
		 */
		@Column(name = "id", primary = true) UUID id = UUID.randomUUID();
		@Column(name = "name", length = 16) String name;
		@Column(name = "score") int score;
		@Column(name = "role") Role role;

		public Player() {
		}

		Player(String name, int score, Role role) {
			this.name = name;
			this.score = score;
			this.role = role;
		}

		@Override
		public String toString() {
			return name + " (" + role + ", score " + score + ", id " + id + ")";
		}
	}

	public static void main(String[] args) throws Exception {
		Doris doris = new Doris();
		doris.onEnable();

		ORMTable<Player> players = ORMTable.bind("example", Player.class);
		players.getTable().query().remove().build().execute(false); // start from an empty table

		Player alice = new Player("Alice", 120, Role.ADMIN);
		// With false the save runs before the call returns, so get() does not wait.
		System.out.println("Saved: " + alice.save(false).get());
		System.out.println("Saved: " + new Player("Bob", 75, Role.MEMBER).save(false).get());

		// execute(false) runs in this thread, so both loaded rows print before Alice is deleted.
		players.query().select().orderASC("name").build().forEach((player, i) -> System.out.println("Loaded: " + player)).execute(false);
		System.out.println("Deleted Alice: " + alice.delete(false).get());
		players.query().all().forEach((player, i) -> System.out.println("Left: " + player)).execute(false);

		doris.onDisable();
	}
}
