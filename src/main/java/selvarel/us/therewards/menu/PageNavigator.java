/*
 * Contract for menus that move between numbered pages; PagedMenu starts at page 1.
 */
package selvarel.us.therewards.menu;

public interface PageNavigator {
    void setPage(int page);
    int getPage();
    void nextPage();
    void previousPage();
}
