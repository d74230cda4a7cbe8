// Stand-in for software.bernie.geckolib.constant.DataTickets (written from the mod's calls).
package software.bernie.geckolib.constant;

public class DataTickets {
}
