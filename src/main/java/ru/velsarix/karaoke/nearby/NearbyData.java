/*
 * A serializable request passed between a table device and the administrator over the Nearby
 * connection. The sender creates it with a request type, fills only the fields that type needs
 * (the table number, the new table number, a song ID or a song list) and serializes it. The
 * receiver switches on the type to decide which fields to read.
 */
package ru.velsarix.karaoke.nearby;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selvavio.interfaces.RequestSongItem;

public class NearbyData implements Serializable {
    public enum RequestType {
        // добавлена песня
        Add,

        // перемещение песни
        Move,

        // удаление песни
        Delete,

        // изменение номера столика
        ChangeTableNum,

        // удаление всех песен
        DeleteAll,

        // обновление списка заказанных песен
        RefreshSongs,

        // очистка списка
        ClearList
    }
    /**
     * Список песен
     */
    private List<RequestSongItem> songs = new ArrayList<>();
    /**
     * Удалить песню
     */
    private Integer deleteSongId = -1;
    /**
     * Добавить песню
     */
    private Integer addSongId = -1;
    /**
     * Тип запроса
     */
    private RequestType type;
    /**
     * Номер столика
     */
    private int tableNum;
    /**
     * Новый номер столика
     */
    private int newTableNum;

    /**
     * Only the type is set here; the two song IDs start at -1, both table numbers at 0 and the
     * song list empty.
     */
    public NearbyData(RequestType type) {
        this.type = type;
    }

    /**
     * Returns the live list, so senders fill it in place with addAll instead of through a setter.
     */
    public List<RequestSongItem> getSongs() {
        return songs;
    }

    public int getTableNum() {
        return tableNum;
    }

    public void setTableNum(int tableNum) {
        this.tableNum = tableNum;
    }

    public Integer getDeleteSongId() {
        return deleteSongId;
    }

    public void setDeleteSongId(Integer deleteSongId) {
        this.deleteSongId = deleteSongId;
    }

    public Integer getAddSongId() {
        return addSongId;
    }

    public void setAddSongId(Integer addSongId) {
        this.addSongId = addSongId;
    }

    public RequestType getType() {
        return type;
    }

    public void setType(RequestType type) {
        this.type = type;
    }

    public int getNewTableNum() {
        return newTableNum;
    }

    public void setNewTableNum(int newTableNum) {
        this.newTableNum = newTableNum;
    }
}
