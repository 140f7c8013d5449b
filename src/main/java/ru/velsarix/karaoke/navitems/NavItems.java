/*
 * Builds the navigation menu as a new list of twelve anonymous entries in display order. The
 * songs, menu, info and reservation entries return fragments and a null clickAction. The adm,
 * dlvr, map, site and reviews entries return a null fragment and a Runnable that fires an Intent,
 * so a caller must check which of the two is set. An empty group item sits between info and adm,
 * and a socials header and a horizontal row holding the vk link close the list. Every call creates
 * fresh instances, so item objects are not shared between calls.
 */
package ru.velsarix.karaoke.navitems;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.PlaceholderFragment;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.fragments.WebReservationFragment;
import ru.velsarix.karaoke.fragments.gallery.InfoDinamicHolderFragment;
import ru.velsarix.karaoke.fragments.songs.SongsHolderFragment;

public class NavItems {
    /**
     * Returns a mutable ArrayList that the caller owns; its order is the insertion order below.
     */
    public static ArrayList<NavItem> getItems() {
        ArrayList<NavItem> navItems = new ArrayList<>();
        navItems.add(new SimpleItem() {
            @Override
            public String getId() {
                return "songs";
            }

            @Override
            public int getTitle() {
                return R.string.songs;
            }

            @Override
            public int getImageId() {
                return R.drawable.ic_karaoke;
            }

            @Override
            public PlaceholderFragment createFragment() {
                // A new fragment is built on each call, so any caching is up to the caller.
                return new SongsHolderFragment();
            }

            @Override
            public Runnable clickAction(Context context) {
                // Null because this entry is shown through the fragment above, not a Runnable.
                return null;
            }

            @Override
            public int getItemType() {
                // The same code SimpleItem already returns; it stays SIMPLE even if the base class
                // changes.
                return SIMPLE;
            }

            @Override
            public int getActionBarImageId() {
                // The same drawable as getImageId, so the action bar and the list show one icon.
                return R.drawable.ic_karaoke;
            }
        });
        navItems.add(new SimpleItem() {
            @Override
            public String getId() {
                return "menu";
            }

            @Override
            public int getTitle() {
                return R.string.menu;
            }

            @Override
            public int getImageId() {
                return R.drawable.ic_menu;
            }

            @Override
            public PlaceholderFragment createFragment() {
                // The title is read from App's resources when the fragment is created and passed
                // with the key "menu"; the info entry below does the same with "info".
                return InfoDinamicHolderFragment.getInstance(App.getInstance().getResources().getString(R.string.menu),"menu");
            }

            @Override
            public Runnable clickAction(Context context) {
                return null;
            }
        });
        navItems.add(new SimpleItem() {
            @Override
            public String getId() {
                return "info";
            }

            @Override
            public int getTitle() {
                return R.string.info;
            }

            @Override
            public int getImageId() {
                return R.drawable.ic_info;
            }

            @Override
            public PlaceholderFragment createFragment() {
                return InfoDinamicHolderFragment.getInstance(App.getInstance().getResources().getString(R.string.info),"info");
            }

            @Override
            public Runnable clickAction(Context context) {
                return null;
            }
        });
        // Placed between the fragment entries and the action entries; its title is the empty
        // string resource.
        navItems.add(new EmptyGroupItem());
        navItems.add(new SimpleItem() {
            @Override
            public String getId() {
                return "adm";
            }

            @Override
            public int getTitle() {
                return R.string.adm_tel;
            }

            @Override
            public int getImageId() {
                return R.drawable.ic_phone;
            }

            @Override
            public PlaceholderFragment createFragment() {
                // No fragment: this entry acts only through clickAction.
                return null;
            }

            @Override
            public Runnable clickAction(Context context) {
                // The Runnable captures context, which must stay usable until run is called.
                return new Runnable() {
                    @Override
                    public void run() {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is needed.
                        final Intent call = new Intent(Intent.ACTION_DIAL);
                        // The dial URI comes from a string resource resolved through the passed
                        // context, not through App.
                        call.setData(Uri.parse(context.getString(R.string.adm_tel_call)));
                        // If no installed app handles the intent, startActivity throws
                        // ActivityNotFoundException, and nothing here catches it.
                        context.startActivity(call);
                    }
                };
            }
        });
        navItems.add(new SimpleItem() {
            @Override
            public String getId() {
                return "dlvr";
            }

            @Override
            public int getTitle() {
                return R.string.dlvr_tel;
            }

            @Override
            public int getImageId() {
                return R.drawable.ic_phone;
            }

            @Override
            public PlaceholderFragment createFragment() {
                return null;
            }

            @Override
            public Runnable clickAction(Context context) {
                return new Runnable() {
                    @Override
                    public void run() {
                        final Intent call = new Intent(Intent.ACTION_DIAL);
                        // Same pattern as the "adm" entry, but with the dlvr_tel_call resource.
                        call.setData(Uri.parse(context.getString(R.string.dlvr_tel_call)));
                        context.startActivity(call);
                    }
                };
            }
        });
        navItems.add(new SimpleItem() {
            @Override
            public String getId() {
                return "reservation";
            }

            @Override
            public int getTitle() {
                return R.string.reservation;
            }

            @Override
            public int getImageId() {
                return R.drawable.ic_reservation;
            }

            @Override
            public PlaceholderFragment createFragment() {
                // The reservation screen is a fragment, so clickAction stays null.
                return new WebReservationFragment();
            }

            @Override
            public Runnable clickAction(Context context) {
                return null;
            }
        });
        navItems.add(new SimpleItem() {
            @Override
            public String getId() {
                return "map";
            }

            @Override
            public int getTitle() {
                return R.string.address;
            }

            @Override
            public int getImageId() {
                return R.drawable.ic_map;
            }

            @Override
            public PlaceholderFragment createFragment() {
                return null;
            }

            @Override
            public Runnable clickAction(Context context) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // ACTION_VIEW hands the map_url URI to whichever app the system resolves
                        // for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.map_url)));
                        context.startActivity(intent);
                    }
                };
            }
        });

        navItems.add(new SimpleItem() {
            @Override
            public String getId() {
                return "site";
            }

            @Override
            public int getTitle() {
                return R.string.site;
            }

            @Override
            public int getImageId() {
                return R.drawable.ic_web;
            }

            @Override
            public PlaceholderFragment createFragment() {
                return null;
            }

            @Override
            public Runnable clickAction(Context context) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Same ACTION_VIEW pattern, with the site_url resource.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.site_url)));
                        context.startActivity(intent);
                    }
                };
            }
        });

        navItems.add(new SimpleItem() {
            @Override
            public String getId() {
                return "reviews";
            }

            @Override
            public int getTitle() {
                return R.string.reviews;
            }

            @Override
            public int getImageId() {
                return R.drawable.ic_flamp;
            }

            @Override
            public PlaceholderFragment createFragment() {
                return null;
            }

            @Override
            public Runnable clickAction(Context context) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Same ACTION_VIEW pattern, with the reviews_url resource.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.reviews_url)));
                        context.startActivity(intent);
                    }
                };
            }
        });

        // Only the title is set here; the id, icon, fragment and no-op click come from GroupItem.
        navItems.add(new GroupItem() {
            @Override
            public int getTitle() {
                return R.string.socials_group;
            }
        });
        // The row's children are not in the top-level list; they come from getItems.
        navItems.add(new HorizontalItem() {
            @Override
            public List<NavItem> getItems() {
                // A new one-element list is built on each call, holding only the vk entry.
                List<NavItem> result = new ArrayList<>();
                result.add(new SimpleItem() {
                    @Override
                    public String getId() {
                        return "vk";
                    }

                    @Override
                    public int getTitle() {
                        return R.string.vk;
                    }

                    @Override
                    public int getImageId() {
                        return R.drawable.ic_vk;
                    }

                    @Override
                    public PlaceholderFragment createFragment() {
                        return null;
                    }

                    @Override
                    public Runnable clickAction(Context context) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                // Opens vk_group_url with ACTION_VIEW, like the top-level link
                                // entries.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.vk_group_url)));
                                context.startActivity(intent);
                            }
                        };
                    }
                });
                return  result;
            }
        });

        // Twelve entries in total, counting the empty group, the header and the horizontal row.
        return navItems;
    }
}
